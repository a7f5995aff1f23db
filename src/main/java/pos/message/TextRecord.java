/*
 * Holds ten strings, each read and written only through its own getter and setter pair; nothing
 * here checks, trims or converts the text, so whatever a caller parses into the record comes back
 * unchanged.
 */
package pos.message;

/**
 * The merchant data block (code 7) of a switch type 0 configuration reply, ten text fields.
 */
public class TextRecord {
    /**
     * All ten fields start as null and stay null until their setter runs, so a reader must allow
     * for a field the reply never filled.
     */
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;
    private String sixth;
    private String seventh;
    private String eighth;
    private String ninth;
    private String tenth;

    /**
     * Returns what the last setFirst call stored, or null if it was never called; the other nine
     * getters work the same way on their own field.
     */
    public String getFirst() {
        return first;
    }

    /**
     * Replaces the earlier value with no check, so an empty or null string is stored as given.
     */
    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public String getFourth() {
        return fourth;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }

    public String getFifth() {
        return fifth;
    }

    public void setFifth(String fifth) {
        this.fifth = fifth;
    }

    public String getSixth() {
        return sixth;
    }

    public void setSixth(String sixth) {
        this.sixth = sixth;
    }

    public String getSeventh() {
        return seventh;
    }

    public void setSeventh(String seventh) {
        this.seventh = seventh;
    }

    public String getEighth() {
        return eighth;
    }

    public void setEighth(String eighth) {
        this.eighth = eighth;
    }

    public String getNinth() {
        return ninth;
    }

    public void setNinth(String ninth) {
        this.ninth = ninth;
    }

    public String getTenth() {
        return tenth;
    }

    public void setTenth(String tenth) {
        this.tenth = tenth;
    }

}
