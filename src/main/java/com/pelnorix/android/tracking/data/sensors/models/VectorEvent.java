package com.pelnorix.android.tracking.data.sensors.models;

/**
 * One sensor reading (x, y, z) with its timestamp. A Java bean, because callers use both the
 * property form (x, clone) and the accessor form (getX(), setX(), getClone()).
 */
public class VectorEvent {
    private double x;
    private double y;
    private double z;
    private double timestamp;

    public VectorEvent() {
    }

    public VectorEvent(double x, double y, double z, double timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

    public double getX() { return x; }

    public void setX(double x) { this.x = x; }

    public double getY() { return y; }

    public void setY(double y) { this.y = y; }

    public double getZ() { return z; }

    public void setZ(double z) { this.z = z; }

    public double getTimestamp() { return timestamp; }

    public void setTimestamp(double timestamp) { this.timestamp = timestamp; }

    /** A copy, so a reader keeps the values while the sensor callback goes on writing. */
    public VectorEvent getClone() {
        return new VectorEvent(x, y, z, timestamp);
    }

    /** Back to zero on every axis and in the timestamp. */
    public void clear() {
        x = 0;
        y = 0;
        z = 0;
        timestamp = 0;
    }

    @Override
    public String toString() {
        return "VectorEvent(x=" + x + ", y=" + y + ", z=" + z + ", timestamp=" + timestamp + ")";
    }
}
