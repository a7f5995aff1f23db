package app.resources;

import ir.co.meldavo.pos.R;

/**
 * The string resources of the messages that {@code Validator} gives for a field that fails.
 */
public final class ValidationMessages {

    /** Argument: the field's label. */
    public static final int fieldRequired = R.string.validation_field_required;
    /** Arguments: the field's label and its least length. */
    public static final int fieldTooShort = R.string.validation_field_too_short;
    /** Arguments: the field's label and its greatest length. */
    public static final int fieldTooLong = R.string.validation_field_too_long;
    public static final int valueRequired = R.string.validation_value_required;
    public static final int invalidLengthRange = R.string.validation_invalid_length_range;
    public static final int invalidLengthEight = R.string.validation_invalid_length_eight;

    private ValidationMessages() {
    }
}
