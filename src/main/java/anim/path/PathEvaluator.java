/*
 * Base for animation curves. Subclasses supply calculate, and the final evaluate turns the
 * animator's start and end values into a start and a delta, scales the progress, computes the
 * value and passes every input and the result to each registered listener.
 */
package anim.path;

import android.animation.TypeEvaluator;

import java.util.ArrayList;

public abstract class PathEvaluator implements TypeEvaluator<Number> {

    protected float scale;
    private ArrayList<UpdateListener> listeners = new ArrayList<>();

    public void addListener(UpdateListener... listeners) {
        for (UpdateListener listener : listeners) {
            this.listeners.add(listener);
        }
    }

    public abstract Float calculate(float progress, float startX, float deltaX, float scale);

    @Override
    public final Float evaluate(float progress, Number startX, Number endX) {
        // Progress is multiplied by scale before use, so with scale 2 an animator fraction of 0.25
        // reaches calculate and the listeners as 0.5.
        float _progress = scale * progress;
        float _startX = startX.floatValue();
        float _deltaX = endX.floatValue() - startX.floatValue();
        float _scale = scale;
        float y = calculate(_progress, _startX, _deltaX, _scale);
        for (UpdateListener listener : listeners) {
            listener.onUpdate(_progress, y, _startX, _deltaX, _scale);
        }
        return y;
    }

    public interface UpdateListener {
        void onUpdate(float progress, float y, float startX, float deltaX, float scale);
    }

}
