/*
 * A plain mutable holder with no checks; x, y and r start at 0, so a new handle has no position or
 * size until set.
 */
package zalronia.venom.fragments;

/**
 * A band handle on EqualizerView: centre and radius in pixels.
 */
public class CircleModel {
    private float x;
    private float y;
    private float r;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getR() {
        return r;
    }

    public void setR(float r) {
        this.r = r;
    }
}
