package com.bravetec.dharma.commons.util;

import java.awt.geom.Point2D;

/**
 * Point2D.Double exposes x and y as fields with no setters; setX and setY make them settable as
 * bean properties.
 */
public class EncodeablePoint2D extends Point2D.Double {

    private static final long serialVersionUID = 234901589321772036L;

    public EncodeablePoint2D() {
        super();
    }

    /**
     * @param point
     */
    public EncodeablePoint2D(final Point2D point) {
        super(point.getX(), point.getY());
    }

    /**
     * @param x
     * @param y
     */
    public EncodeablePoint2D(final double x, final double y) {
        super(x, y);
    }

    /**
     * For encoding support.
     * 
     * @param x
     */
    public void setX(final double x) {
        // Keeps the other coordinate unchanged.
        super.setLocation(x, getY());
    }

    /**
     * For encoding support.
     * 
     * @param y
     */
    public void setY(final double y) {
        super.setLocation(getX(), y);
    }

}
