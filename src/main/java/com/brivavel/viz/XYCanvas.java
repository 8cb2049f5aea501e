package com.brivavel.viz;

import com.google.common.base.Function;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Plotting canvas that maps the logical rectangle [xMin, xMax] by [yMin, yMax] onto the
 * component's pixels, with screen y inverted. It draws axes and ticks and handles mouse pan and
 * zoom. Left drag pans and right drag scales about the press point. Shift held at press locks the
 * drag to its dominant axis.
 */
public class XYCanvas extends BufferCanvas implements MouseListener, MouseMotionListener {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(XYCanvas.class);

    private int axisLabelGap = 2;

    protected int axisLabelBorder = 2;

    private double xMin = -1.0;
    private double xMax = 1.0;
    private double yMin = -1.0;
    private double yMax = 1.0;

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMin() {
        return yMin;
    }

    public double getYMax() {
        return yMax;
    }

    /** Get the number of pixels per unit x. */
    public double getXScale() {
        // Requires xMax > xMin; equal bounds divide by zero.
        return getWidth() / (xMax - xMin);
    }

    /** Get the number of pixels per unit y. */
    public double getYScale() {
        return getHeight() / (yMax - yMin);
    }

    /** Get the x center of the display region. */
    public double xCenter() {
        return 0.5 * (xMin + xMax);

    }

    /** Get the y center of the display region. */
    public double yCenter() {
        return 0.5 * (yMin + yMax);
    }

    /** Default size for a plotted point, in screen pixels. */
    protected int pointSize = 6;

    /** Record the drag start location (x in screen pixels). */
    protected int sxDragStart;

    /** Record the drag start location (y in screen pixels). */
    protected int syDragStart;

    /** Record the click location (x in logical coordinates). */
    protected double xClick;

    /** Record the click location (y in logical coordinates). */
    protected double yClick;

    /** Record the xMin at the drag start. */
    protected double xMinStart;

    /** Record the xMax at the drag start. */
    protected double xMaxStart;

    /** Record the yMin at the drag start. */
    protected double yMinStart;

    /** Record the yMax at the drag start. */
    protected double yMaxStart;

    /** Rate of scaling in the mouse listener. */
    protected double scaleRate = 0.01;

    /** Axes types: NO_AXES, ORIGIN_AXES, BORDER_AXES. */
    enum AxesType {
        NO_AXES, ORIGIN_AXES, BORDER_AXES
    };

    /**
     * Axes type: NO_AXES (just the plotted curves), ORIGIN_AXES (show x and y
     * axes through the origin) or BORDER_AXES (show axes at the 4 sides of the
     * canvas).
     */
    protected AxesType axesType = AxesType.ORIGIN_AXES;

    /** Format for axis tick labels. */
    protected DecimalFormat tickFormat = new DecimalFormat("#####.#####");

    /** Spacing from canvas edge to base of axis for border axes. */
    protected int xAxisBorderInset = 10;

    /** Spacing from canvas edge to base of axis for border axes. */
    protected int yAxisBorderInset = 10;

    /** Draw x ticks only if true. */
    protected boolean showXTick = true;

    /** Major tick size computed automatically if true. */
    protected boolean xTickAutomatic = true;

    /** X axis major tick size. */
    protected double xTickMajor = 1.0;

    /** X axis minor tick size. */
    protected double xTickMinor = 1.0;

    /** Draw y ticks only if true. */
    protected boolean showYTick = true;

    /** Major tick size computed automatically if true. */
    protected boolean yTickAutomatic = true;

    /** Y axis major tick size. */
    protected double yTickMajor = 1.0;

    /** Y axis minor tick size. */
    protected double yTickMinor = 1.0;

    /** Font used for tick labels. */
    protected java.awt.Font tickFont = new Font("Arial", 0, 10);

    /** x axis label string. */
    protected String xLabel = null;

    /** y axis label string. */
    protected String yLabel = null;

    /** Font used for axis labels. */
    protected java.awt.Font labelFont = new Font("Arial", 0, 14);

    /** Color for the axes. */
    protected java.awt.Color axesColor = java.awt.Color.black;

    /**
     * fixDirection states: NOT_FIXING, NO_DIRECTION (shift held, axis not yet chosen), X_DIRECTION
     * and Y_DIRECTION.
     */
    protected static final int NOT_FIXING = -1;

    protected static final int NO_DIRECTION = 0;
    protected static final int X_DIRECTION = 1;
    protected static final int Y_DIRECTION = 2;

    /**
     * Create a plotting canvas with the default bounds [-1, 1] in x and y.
     */
    public XYCanvas() {
        super();
        // Canvas needs to receive and respond to mouse events.
        addMouseMotionListener(this);
        addMouseListener(this);

        logger.debug("Centre movement mods = " + CENTER_MOVEMENT_MODIFIER_MASK);
        logger.debug("Direction fixing mods = " + DIRECTION_FIXING_MODIFIER_MASK);
        logger.debug("Scale changing mods = " + SCALE_MODIFIER_MASK);
    }

    /* Scaling methods. */
    /**
     * Return the scaled pixel value for a given x value.
     * 
     * @param xPos
     *            logical x position for point.
     */
    public int getX(double xPos) {
        if (Double.isInfinite(xPos)) {
            if (xPos < 0) {
                // Infinities map to ±Integer.MAX_VALUE, symmetric about zero, so a line to them
                // runs off the canvas edge.
                return -Integer.MAX_VALUE;
            } else {
                return (Integer.MAX_VALUE);
            }

        } else {
            double xScale = getXScale();
            // The cast truncates toward zero and clamps out-of-range values to the int limits.
            // Example: xMin -1, xMax 1 and width 200 give 100 pixels per unit, so 0.5 maps to 150.
            return (int) ((xPos - xMin) * xScale);
        }
    }

    /**
     * Get double value for x logical coordinate. Inverse of getX() method.
     * 
     * @param xPos
     *            screen x position (pixels).
     * @return logical x coordinate.
     */
    public double getDoubleX(int xPos) {
        double xScale = getXScale();
        assert xScale > 0;
        // This inverts getX only up to truncation, so a round trip may differ by a pixel. The
        // assert runs only with assertions enabled; a zero width gives scale 0.
        return xMin + ((double) xPos) / xScale;
    }

    /**
     * Bound y to given canvas range.
     * 
     * @param yPos
     *            logical y (possibly null or outside y bounds).
     * @return y value guaranteed to be within canvas, or null if input is null.
     */
    public Double boundY(Double yPos) {
        if (yPos == null) {
            return null;
        } else {
            // Clamps into [yMin, yMax], so with bounds [-1, 1] the value 3.0 becomes 1.0. NaN
            // passes through because Math.min returns NaN.
            return Math.max(getYMin(), Math.min(getYMax(), yPos));
        }
    }

    /**
     * Bound x to given canvas range.
     * 
     * @param xPos
     *            logical x (possibly null or outside x bounds).
     * @return x value guaranteed to be within canvas, or null if input is null.
     */
    public Double boundX(Double xPos) {
        if (xPos == null) {
            return null;
        } else {
            return Math.max(getXMin(), Math.min(getXMax(), xPos));
        }
    }

    /**
     * Return the scaled pixel value for a given y value. Gracefully handle
     * infinities.
     * 
     * @param yPos
     *            logical y position for point (null for NaNs).
     */
    public Integer getY(Double yPos) {
        if (yPos == null) {
            return null;
        } else {
            if (Double.isInfinite(yPos)) {
                if (yPos < 0) {
                    return -Integer.MAX_VALUE;
                } else {
                    return (Integer.MAX_VALUE);
                }
            }
            double yScale = getYScale();
            // Screen y grows downward, so yMax maps to row 0. Example: yMin -1, yMax 1 and height
            // 100 give 50 pixels per unit, so 0.5 maps to row 25.
            return (int) ((yMax - yPos) * yScale);
        }
    }

    /**
     * Inverse of the getY() method.
     * 
     * @param yPos
     *            y position (screen pixels).
     * @return logical scaled y position.
     */
    protected double getDoubleY(int yPos) {
        double yScale = getYScale();
        assert yScale > 0;
        // Rows count down from yMax, matching getY.
        return yMax - (((double) yPos) / yScale);
    }

    /**
     * Set x axis label string.
     * 
     * @param xLabel
     *            String to label the x axis.
     */
    public void setXLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    /**
     * Set y axis label string.
     * 
     * @param yLabel
     *            String to label the y axis.
     */
    public void setYLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public void setYRange(double yMin, double yMax) {
        // The check runs only when assertions are enabled.
        assert (yMax > yMin);
            this.yMin = yMin;
            this.yMax = yMax;
    }
    
    /**
     * No ordering check here; callers must keep yMin below yMax.
     */
    public void setYMin(double yMin) {
        this.yMin = yMin;
    }

    public void setYMax(double yMax) {
        this.yMax = yMax;
    }
    
    /**
     * Set internal range parameters for x-axis.
     * 
     * @param xMin
     *            Minimum for the range (should be < xMax).
     * @param xMax
     *            Maximum for the range (should be > xMin).
     */
    public void setXRange(double xMin, double xMax) {
        assert(xMax > xMin);
        this.xMin = xMin;
        this.xMax = xMax;
    }

    public void setXMin(double xMin) {
        // No ordering check here; callers must keep xMin below xMax.
        this.xMin = xMin;
    }

    public void setXMax(double xMax) {
        this.xMax = xMax;
    }

    protected int fixDirection = NOT_FIXING;

    /** Modifier mask to use when fixing movement in x or y direction. */
    protected static final int DIRECTION_FIXING_MODIFIER_MASK = InputEvent.SHIFT_MASK;

    protected static final int CENTER_MOVEMENT_MODIFIER_MASK = InputEvent.BUTTON1_MASK;
    
    protected static final int TWO_FINGER_MODIFIER_MASK = InputEvent.BUTTON1_MASK;

    protected static final int SCALE_MODIFIER_MASK = InputEvent.BUTTON3_MASK;

    /**
     * Detect mouse presses.
     */
    @Override
    public void mousePressed(MouseEvent event) {
        int modifiers = event.getModifiers();
        sxDragStart = event.getX();
        syDragStart = event.getY();
        // The click point and starting bounds are snapshotted so every drag event is computed from
        // the same origin.
        xClick = getDoubleX(sxDragStart);
        yClick = getDoubleY(syDragStart);
        xMinStart = xMin;
        xMaxStart = xMax;
        yMinStart = yMin;
        yMaxStart = yMax;
        
        // Shift leaves the direction undecided until the drag has moved far enough.
        if ((modifiers & XYCanvas.DIRECTION_FIXING_MODIFIER_MASK) > 0) {
            fixDirection = NO_DIRECTION;
        }
    }

    /**
     * Handle mouse drags.
     */
    @Override
    public void mouseDragged(MouseEvent event) {
        int modifiers = event.getModifiers();
        if (logger.isDebugEnabled()) {
            logger.debug("mods = " + modifiers);
        }
        int deltaX = event.getX() - sxDragStart;
        int deltaY = event.getY() - syDragStart;

        // NO_DIRECTION means shift was held at press but no axis has been chosen yet. Releasing
        // shift before the choice turns fixing off for the rest of the drag.
        if (fixDirection == NO_DIRECTION) {
            if ((modifiers & XYCanvas.DIRECTION_FIXING_MODIFIER_MASK) == 0) {
                fixDirection = NOT_FIXING;
            } else {

                int dxMag = Math.abs(deltaX);
                int dyMag = Math.abs(deltaY);
                // Waits for more than 2 pixels on either axis. Ties go to Y, e.g. deltaX 3 and
                // deltaY 3 give Y_DIRECTION.
                if (dxMag <= 2 && dyMag <= 2) {
                    logger.debug("movement not big enough to detect direction");
                    return;
                } else if (dxMag > dyMag) {
                    fixDirection = X_DIRECTION;
                } else {
                    fixDirection = Y_DIRECTION;
                }
            }
        }

        double xScale = getXScale();
        double yScale = getYScale();

        // Pan is tested before scale, so holding both buttons pans.
        if ((modifiers & CENTER_MOVEMENT_MODIFIER_MASK) > 0) {
            // Center movement
            if (fixDirection != X_DIRECTION) {
                // Deltas run from the drag start and are applied to the start bounds, so each
                // event replaces the last rather than adding to it. Screen y grows downward, so y
                // adds the delta while x subtracts it, and content follows the cursor. Panning
                // keeps the range width, so the current scale equals the start scale.
                setYRange(yMinStart + deltaY / yScale, yMaxStart + deltaY / yScale);
            }
            if (fixDirection != Y_DIRECTION) {
                setXRange(xMinStart - deltaX / xScale, xMaxStart - deltaX / xScale);
            }
            repaint();
        } else if ((modifiers & SCALE_MODIFIER_MASK) > 0) {

            // Scale around clicked point
            
            // Work out scaling as product of change from x and y scaling
            double scaleModifier;
            if (fixDirection == X_DIRECTION) {
                // scaleModifier is exp(scaleRate * pixels). With scaleRate 0.01, a 100-pixel drag
                // gives exp(1) ≈ 2.72 or exp(-1) ≈ 0.37 times the starting range. X-fixed scaling
                // grows the range with a rightward drag.
                scaleModifier = Math.exp(scaleRate * (deltaX));
            } else if (fixDirection == Y_DIRECTION) {
                scaleModifier = Math.exp(scaleRate * (deltaY));
            } else {
                // Free scaling: dragging left or down enlarges the range, and dragging right or up
                // shrinks it.
                double dz = -deltaX + deltaY;
                scaleModifier = Math.exp(scaleRate * dz);
            }
            logger.debug("scale modifier = " + scaleModifier);
            if (fixDirection != X_DIRECTION) {
                // Bounds are rebuilt from the values saved at press, so the clicked point stays
                // fixed on screen. scaleModifier is always positive, so min stays below max. The
                // fields are written directly, bypassing the setRange asserts.
                yMin = yClick - (yClick - yMinStart) * scaleModifier;
                yMax = yClick + (yMaxStart - yClick) * scaleModifier;
            }
            if (fixDirection != Y_DIRECTION) {
                xMin = xClick - (xClick - xMinStart) * scaleModifier;
                xMax = xClick + (xMaxStart - xClick) * scaleModifier;
            }
            repaint();
        }
    }

    /**
     * Reset the drag parameters.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        // -1 only marks that no drag is in progress; it is also a valid logical coordinate, and
        // the next press overwrites it.
        xClick = -1;
        yClick = -1;
        fixDirection = NOT_FIXING;
    }

    /** Mouse event handler. */
    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /** Mouse event handler. */
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /** Mouse event handler. */
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /** Mouse event handler. */
    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Display the axes (if not turned off) with the current aspect settings.
     */
    public void drawAxes(java.awt.Graphics g) {
        if (axesType != AxesType.NO_AXES) {
            int h = getHeight();
            int w = getWidth();

            if (axesType == AxesType.ORIGIN_AXES) {
                // Draw axes through (0,0), if in bounds
                // x axis is sensitive to y bounds
                int y = getY(0.);
                // Labels go below the axis unless it is within 5 pixels of the bottom, where they
                // flip above it to stay visible.
                VA yAlign = y < (h - 5) ? VA.TOP : VA.BOTTOM;
                // Clamping to [1, h-1] pins the axis to an edge when the origin is outside the
                // view; an origin below the view gives row h-1.
                if (y < 1) {
                    y = 1;
                } else if (y > h - 1) {
                    y = h - 1;
                }

                drawXAxis(g, y, yAlign);

                // y axis is sensitive to x bounds
                int x = getX(0.);
                // Labels sit left of the axis unless it is within 5 pixels of the left edge, where
                // they go to its right.
                HA xAlign = x < 5 ? HA.LEFT : HA.RIGHT;
                if (x < 1) {
                    x = 1;
                } else if (x > w - 1) {
                    x = w - 1;
                }
                drawYAxis(g, x, xAlign);

            } else {
                // Draw one border axis on each to bounding box
                drawXAxis(g, 1, VA.TOP);
                drawYAxis(g, 1, HA.LEFT);
                drawXAxis(g, h - 2, VA.BOTTOM);
                drawYAxis(g, w - 2, HA.RIGHT);
            }
        }
    }

    /**
     * Set the axes type - no axes at all, axes through the origin, or axes on
     * the borders.
     */
    public void setAxesType(AxesType axesType) {
        this.axesType = axesType;
    }

    /**
     * Display the x axis (if not turned off) with the current aspect settings.
     * 
     * @param g
     *            graphics object.
     * @param ya
     *            y screen position of the axis.
     */
    protected void drawXAxis(Graphics g, int ya, VA yAlignment) {
        // Automatic tick sizes are recomputed on every draw, so they follow zooming and resizing.
        checkTickSizes();
        double xHigh = getXMax();
        double xLow = getXMin();
        // Draw x axis
        g.setColor(axesColor);
        g.drawLine(getX(xLow), ya, getX(xHigh), ya);

        // Draw x ticks if requested
        if (showXTick) {
            g.setFont(tickFont);
            int dy = 3;
            g.setColor(Color.gray);
            // Minor ticks go first in gray, then major ticks in black over them with labels, so
            // coinciding positions show as major.
            drawXTicks(g, xTickMinor, ya, dy, false, yAlignment);
            g.setColor(Color.black);
            dy = 5;
            drawXTicks(g, xTickMajor, ya, dy, true, yAlignment);
        }
        if (xLabel != null) {
            g.setFont(labelFont);
            // The label is right-aligned against the canvas's right edge.
            drawString(g, xLabel, getWidth(), ya, HA.RIGHT, yAlignment);
        }
    }

    /**
     * Display the y axis (if not turned off) with the current aspect settings.
     * 
     * @param g
     *            graphics object.
     * @param xa
     *            x screen position of the axis.
     */
    protected void drawYAxis(Graphics g, int xa, HA xAlignment) {
        checkTickSizes();
        double yLow = getYMin();
        double yHigh = getYMax();
        // Draw y axis
        g.setColor(axesColor);
        g.drawLine(xa, getY(yLow), xa, getY(yHigh));

        // Draw y ticks if requested
        if (showYTick) {
            g.setFont(tickFont);
            int dx = 3;
            g.setColor(Color.gray);
            drawYTicks(g, xa, dx, yTickMinor, false, xAlignment);
            g.setColor(Color.black);
            dx = 5;
            drawYTicks(g, xa, dx, yTickMajor, true, xAlignment);
        }
        if (yLabel != null) {
            g.setFont(labelFont);
            // The label sits at the top of the axis.
            drawString(g, yLabel, xa, 0, xAlignment, VA.TOP);
        }
    }

    /** Draw the ticks on the x axis and their labels. */
    protected void drawXTicks(Graphics g, double xTick, int ya, int dy, boolean label,
                              VA yAlignment) {
        double xLow = getXMin();
        double xHigh = getXMax();
        // Starts at the multiple of xTick at or below xLow, so the first tick can fall just left
        // of the canvas. The loop advances only while xTick is positive.
        double tickX = tickFloor(xLow, xTick);
        while (tickX <= xHigh) {
            int x = getX(tickX);
            g.drawLine(x, ya - dy, x, ya + dy);
            if (label) {
                String tickString = tickFormat.format(tickX);
                drawString(g, tickString, x, ya, HA.CENTER, yAlignment);
            }
            // Repeated addition accumulates rounding; the five decimal places of tickFormat keep
            // it out of the labels.
            tickX += xTick;
        }
    }

    /** Draw the ticks on the y axis and their labels. */
    protected void drawYTicks(Graphics g, int xa, int dx, double yTick, boolean label, HA xAlignment) {
        double yLow = getYMin();
        double yHigh = getYMax();
        double tickY = tickFloor(yLow, yTick);
        int y;

        while (tickY <= yHigh) {
            y = getY(tickY);
            g.drawLine(xa - dx, y, xa + dx, y);
            if (label) {
                String tickString = tickFormat.format(tickY);
                drawString(g, tickString, xa, y, xAlignment, VA.CENTER);
            }
            tickY += yTick;
        }
    }

    protected void checkTickSizes() {
        // Recompute axis tick sizes if requested
        if (xTickAutomatic) {
            setAutomaticXTick();
        }
        if (yTickAutomatic) {
            setAutomaticYTick();
        }
    }

    /**
     * Set x axis tick size automatically depending on current range.
     */
    public void setAutomaticXTick() {
        double[] majorMinor = ticksFromRangeMinPixels(getXMax() - getXMin(), getWidth());
        xTickMajor = majorMinor[0];
        xTickMinor = majorMinor[1];
    }

    public void setAutomaticYTick() {
        double[] majorMinor = ticksFromRangeMinPixels(getYMax() - getYMin(), getHeight());
        yTickMajor = majorMinor[0];
        yTickMinor = majorMinor[1];
    }

    /**
     * Rounding the tick size down gives at least seven major intervals across the range; range 30
     * gives spacing 2 and fifteen intervals.
     */
    private static double preferredTicks = 7;
    private static int minTickSeparation = 10;

    /**
     * Compute a nice tick size for a given range, but make sure that minor
     * ticks are only shown if they will be separated by, on average, at least
     * minTickSeparation pixels.
     */
    protected static double[] ticksFromRangeMinPixels(double range, int pixels) {
        double[] majorMinor = ticksFromRange(range);
        // This is the major spacing in pixels. Below minTickSeparation, minor is set equal to
        // major so no separate minor ticks appear. Example: range 10 over 50 pixels gives major 1
        // at 5 pixels apart, so minor becomes 1.
        double dPixels = majorMinor[0] * pixels / range;
        if (dPixels < minTickSeparation) {
            majorMinor[1] = majorMinor[0];
        }
        return majorMinor;
    }

    /** Compute a nice tick size for a given data range. */
    protected static double tickFromRange(double range) {
        double[] majorMinor = ticksFromRange(range);
        return majorMinor[0];
    }

    /** Compute a nice tick size for a given data range. Returns major, minor. */
    protected static double[] ticksFromRange(double range) {

        // Compute the order of magnitude of the potential tick
        double tick = range / preferredTicks;
        // Range 10 gives tick 1.43, pow 0, major 1 and minor 0.5. Range 30 gives 4.29, so major 2
        // and minor 1. Range 50 gives 7.14, so 5 and 2. Range 100 gives 10 and 5. The range must
        // be positive, since the log of zero or less yields no usable tick.
        double pow = Math.floor(Math.log(tick) / Math.log(10.0));
        double oneToTen = tick / Math.pow(10.0, pow);
        // Round to nearest tick value from the sequence (..., 2e-1, 5e-1,
        // 1e0,
        // 2e0, 5e0,...).
        double major = 1;
        double minor = 0.5;
        if (oneToTen >= 2) {
            if (oneToTen >= 5) {
                major = 5;
                minor = 2;

            } else {
                major = 2;
                minor = 1;
            }
        }
        // Put in correct order of magnitude
        major *= Math.pow(10.0, pow);
        minor *= Math.pow(10.0, pow);
        return new double[] {
            major, minor
        };
    }

    /**
     * Return the integer multiple of d that is as close to x from below as
     * possible.
     */
    protected static double tickFloor(double x, double d) {
        // Example: x -1.3 and d 0.5 give floor(-2.6) = -3, so the result is -1.5.
        return d * Math.floor(x / d);
    }

    /** Plot a point of the given size and color at the position (x,y). */
    public void drawPoint(Graphics g, double x, double y) {
        fillCircleAbsoluteR(g, x, y, pointSize);
    }

    /**
     * Fill a circle at the position (x,y), with a given logical radius relative
     * to the scale of the canvas.
     * 
     * @param g
     *            graphics object - ensure clip has been set appropriately.
     * @param x
     *            centre x.
     * @param y
     *            centre y.
     * @param radius
     *            size relative to the logical scale.
     */
    public void fillCircleLogicalR(Graphics g, double x, double y, double radius) {
        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isNaN(x) || Double.isNaN(y)) {
            return;
        }
        int x1 = getX(x - radius);
        int x2 = getX(x + radius);
        int y1 = getY(y - radius);
        int y2 = getY(y + radius);
        // y + radius is the higher point, so it maps to the smaller row y2 used as the top, and
        // the height is y1 - y2. The radius is logical, so the shape is an ellipse when the x and
        // y scales differ.
        g.fillOval(x1, y2, x2 - x1, y1 - y2);
    }

    /**
     * Fill a circle of the given radius measured in screen pixels.
     * 
     * @param g
     *            graphics object - ensure clip has been set appropriately.
     * @param x
     *            centre x.
     * @param y
     *            centre y.
     * @param radius
     *            radius in screen pixels.
     */
    public void fillCircleAbsoluteR(Graphics g, double x, double y, int radius) {
        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isNaN(x) || Double.isNaN(y)) {
            return;
        }
        // Offsets from the centre pixel to the top-left corner of the oval.
        int sx = getX(x) - radius;
        int sy = getY(y) - radius;
        g.fillOval(sx, sy, 2 * radius, 2 * radius);
    }

    /** Draw a string centered on a given point, (x,y). */
    public Rectangle drawCenteredString(Graphics g, String s, double x, double y,
                                       ColorProperties props) {
        Rectangle screenRect = null;
        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isNaN(x) || Double.isNaN(y)) {
            return screenRect;
        }
        if (props != null) {
            FontMetrics fm = g.getFontMetrics();
            double xScale = getXScale();
            double yScale = getYScale();
            // Text size is converted from pixels to logical units, with 0.05 logical padding on
            // each dimension.
            double w = fm.stringWidth(s) / xScale + 0.05;
            double h = fm.getHeight() / yScale + 0.05;
            double llx = x - w / 2;
            double lly = y - h / 2;
            screenRect = drawRectangle(g, llx, lly, w, h, props);
            // drawRectangle leaves the fill color set, so the text color must be applied after it.
            // The method returns null when props is null or the point is not finite.
            g.setColor(props.textColor);
        }
        drawCenteredString(g, s, x, y);
        return screenRect;
    }

    /** Draw a string centered on a given point, (x,y). */
    public void drawCenteredString(Graphics g, String s, double x, double y) {
        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isNaN(x) || Double.isNaN(y)) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int xOffset = -fm.stringWidth(s) / 2;
        // drawString positions text by its baseline; ascent minus half the height moves the text's
        // vertical centre onto the point.
        int yOffset = fm.getAscent() - fm.getHeight() / 2;
        g.drawString(s, getX(x) + xOffset, getY(y) + yOffset);
    }

    /** Horizontal alignment of string with respect to reference point. */
    public enum HA {
        LEFT, CENTER, RIGHT
    };

    /** Vertical alignment of string with respect to reference point. */
    public enum VA {
        TOP, CENTER, BOTTOM
    };

    /** Draw a string at a given point, (x,y). */
    protected void drawString(Graphics g, String s, int xPos, int yPos, HA xAlignment,
                             VA yAlignment) {

        int xLoc = xPos;
        int yLoc = yPos;
        Color c = g.getColor();
        FontMetrics labelFontMetrics = g.getFontMetrics();
        int stringWidth = labelFontMetrics.stringWidth(s);
        int boxHeight = labelFontMetrics.getHeight() + 2 * axisLabelBorder;
        int boxWidth = stringWidth + 2 * axisLabelBorder;

        // Shift the label box according to the requested alignment.
        if (xAlignment == HA.RIGHT) {
            // RIGHT puts the box left of the point and LEFT puts it to the right, each
            // axisLabelGap away, while CENTER centres it. The same holds vertically, with TOP
            // placing the box below the point.
            xLoc -= boxWidth + axisLabelGap;
        } else if (xAlignment == HA.CENTER) {
            xLoc -= boxWidth / 2;
        } else {
            xLoc += axisLabelGap;
        }

        if (yAlignment == VA.BOTTOM) {
            yLoc -= boxHeight + axisLabelGap;
        } else if (yAlignment == VA.CENTER) {
            yLoc -= boxHeight / 2;
        } else {
            yLoc += axisLabelGap;
        }

        // The box is filled with the background so labels stay readable over axes and ticks. The
        // caller's color is then restored for the text.
        g.setColor(getBackground());

        g.fillRect(xLoc, yLoc, boxWidth, boxHeight);
        g.setColor(c);
        g.drawString(s, xLoc + axisLabelBorder, yLoc + axisLabelBorder + labelFontMetrics.getAscent());
    }

    /** Trim rectangles that start or stop beyond canvas edges. */
    protected boolean trimRects = true;

    /**
     * Draw a filled rectangle, with an outline if the properties give a line
     * color and width.
     * 
     * @param g
     *            graphics object.
     * @param xPos
     *            logical x position of lower left corner.
     * @param yPos
     *            logical y position of lower left corner.
     * @param width
     *            logical width of the rectangle in x axis units.
     * @param height
     *            logical height of the rectangle in y axis units.
     * @param props
     *            colors and line width for the rectangle (may be null).
     * @return the screen rectangle that was filled, or null if nothing was drawn.
     */
    public Rectangle drawRectangle(Graphics g, double xPos, double yPos, double width, double height, 
    		                       ColorProperties props) {
        double x = xPos;
        double y = yPos;
        double h = height;
        double w = width;
        // Rectangles that are not finite, or that start beyond the upper bounds, are skipped and
        // return null.
        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isNaN(x) || Double.isNaN(y)
            || Double.isInfinite(w) || Double.isNaN(w) || Double.isInfinite(h) || Double.isNaN(h)
            || x > xMax || y > yMax) {
            return null;
        }

        // Trimming clips to the view. A rectangle wholly left of or below it gets a negative size
        // and draws nothing; x -3 and width 1 with xMin -1 become x -1 and width -1.
        if (trimRects) {
            if (x < xMin) {
                w -= xMin - x;
                x = xMin;
            }
            if (y < yMin) {
                h -= yMin - y;
                y = yMin;
            }
            if (x + w > xMax) {
                w -= x + w - xMax;
            }
            if (y + h > yMax) {
                h -= y + h - yMax;
            }
            if (w < 0 || h < 0) {
                return null;
            }
        }

        Color lineColor = props == null ? null : props.lineColor;
        Color fillColor = props == null ? g.getColor() : props.fillColor;

        int ulx = getX(x);
        // The top-left row comes from y + h because screen y is inverted.
        int uly = getY(y + h);
        int lrx = getX(x + w);
        int lry = getY(y);

        double xScale = getXScale();
        double yScale = getYScale();
        if ((lineColor != null) && (props.lineWidth > 0)) {
            g.setColor(lineColor);
            // lineWidth is logical, converted per axis and never thinner than one pixel. The four
            // strips form the border, and the fill is then shrunk to fit inside it.
            int lineWidthX = Math.max(1, (int) (xScale * props.lineWidth));
            int lineWidthY = Math.max(1, (int) (yScale * props.lineWidth));
            g.fillRect(ulx, uly, lrx - ulx, lineWidthY);
            g.fillRect(ulx, uly, lineWidthX, lry - uly);
            g.fillRect(ulx, lry - lineWidthY, lrx - ulx, lineWidthY);
            g.fillRect(lrx - lineWidthX, uly, lineWidthX, lry - uly);
            ulx += lineWidthX;
            uly += lineWidthY;
            lrx -= lineWidthX;
            lry -= lineWidthY;
        }
        g.setColor(fillColor);
        int sw = lrx - ulx;
        int sh = lry - uly;
        g.fillRect(ulx, uly, sw, sh);
        return new Rectangle(ulx, uly, sw, sh);
    }

    /**
     * Plot a point.
     * 
     * @param g
     *            graphics object - assumed to be in the correct clip region.
     * @param x
     *            logical x position of the point.
     * @param y
     *            logical y position of the point.
     */
    public void plot(Graphics g, double x, double y) {
        int px = getX(x);
        int py = getY(y);
        // A zero-length line draws a single pixel.
        g.drawLine(px, py, px, py);
    }

    /**
     * Draw a line between two points. To be used with internal methods that
     * have set up a new clip rectangle. Use drawLineThickness for a thick line.
     */
    public void drawLine(Graphics g, double x1, double y1, double x2, double y2) {
        // Only NaN is rejected; infinities map to the int extremes and run off the canvas.
        if (Double.isNaN(x1) || Double.isNaN(x2) || Double.isNaN(y1) || Double.isNaN(y2)) {
            return;
        }
        int px1 = getX(x1);
        int py1 = getY(y1);
        int px2 = getX(x2);
        int py2 = getY(y2);
        g.drawLine(px1, py1, px2, py2);
    }

    /**
     * Draw a line of a given thickness between two points. To be used with
     * internal methods that have set up a new clip rectangle. Should be robust
     * to infinite coordinates.
     * 
     * @param g
     *            graphics object - ensure clip has been set appropriately.
     * @param x1
     *            x coordinate for end point 1.
     * @param y1
     *            y coordinate for end point 1.
     * @param x2
     *            x coordinate for end point 2.
     * @param y2
     *            y coordinate for end point 2.
     * @param thickness
     *            the thickness of the curve (double measured in logical
     *            coordinates) or int for pixels.
     */
    public void drawLineThickness(Graphics g, double x1, double y1, double x2, double y2,
                                 Object thickness) {
        if (Double.isNaN(x1) || Double.isNaN(x2) || Double.isNaN(y1) || Double.isNaN(y2)) {
            return;
        }
        drawLine(g, x1, y1, x2, y2);
        if (thickness == null) {
            return;
        }
        double xScale = getXScale();
        double yScale = getYScale();
        double lx;
        double ly; // thickness in logical units along x and y.
        if (thickness instanceof Double) {
            lx = ly = ((Double) thickness).doubleValue();
        } else if (thickness instanceof Integer) {
            // An Integer thickness is in pixels, converted per axis so the band keeps the same
            // pixel width when the x and y scales differ.
            lx = (double) ((Integer) thickness) / xScale;
            ly = (double) ((Integer) thickness) / yScale;
        } else {
            // This throws only after the one-pixel centre line has already been drawn.
            throw new IllegalArgumentException("Thickness must be either double or integer");
        }
        int px1 = getX(x1);
        int py1 = getY(y1);
        int px2 = getX(x2);
        int py2 = getY(y2);

        // Endpoints in the same pixel give no usable direction; the thin line drawn above is all
        // that appears.
        if (px1 == px2 && py1 == py2) {
            return;
        } // Don't try to draw when endpoints are same.

        double dx = x2 - x1;
        double dy = y2 - y1;

        // perpendicular vector to line.
        double perpx = dy;
        double perpy = -dx;
        // length is twice the segment's logical length, so perp ends up half the thickness long on
        // each side, and the ends are pushed out by a quarter thickness. Endpoints in different
        // pixels keep it above zero for finite input.
        double length = 2 * Math.sqrt(perpx * perpx + perpy * perpy); // ensure
                                                                        // >0
        perpx = perpx * lx / length;
        perpy = perpy * ly / length;
        // Also want to displace ends of line segments.
        dx = dx / length * lx / 2;
        dy = dy / length * ly / 2;

        // Fill in the polygon with vertices: (x1+perp,<-x2+perp>,x2-perp,<-x1-perp>)
        // where perp = (dy,-dx) and both displacements are taken in logical coords.
        int[] x = new int[4];
        int[] y = new int[4];
        // Vertices go round the segment in order (start plus perp, end plus perp, end minus perp,
        // start minus perp), so the quadrilateral never crosses itself.
        x[0] = getX(x1 + perpx - dx);
        y[0] = getY(y1 + perpy - dy);
        x[1] = getX(x2 + perpx + dx);
        y[1] = getY(y2 + perpy + dy);
        x[2] = getX(x2 - perpx + dx);
        y[2] = getY(y2 - perpy + dy);
        x[3] = getX(x1 - perpx - dx);
        y[3] = getY(y1 - perpy - dy);
        g.fillPolygon(x, y, 4);
    }

    /**
     * Draw a sequence of lines, all with the given thickness. To be used with
     * internal methods that have set up a new clip rectangle.
     * 
     * @param g
     *            graphics object - ensure clip has been set appropriately.
     * @param x
     *            x values for end points of line segments.
     * @param y
     *            y values for end points of line segments.
     * @param thickness
     *            the thickness of the curve (double measured in logical
     *            coordinates) or int for pixels.
     */
    public void drawLineSequence(Graphics g, double[] x, double[] y, Object thickness) {
        // Arrays of length 0 or 1 draw nothing, and y must be at least as long as x.
        for (int i = 0; i < x.length - 1; i++) {
            drawLineThickness(g, x[i], y[i], x[i + 1], y[i + 1], thickness);
            // Circles of diameter thickness fill the notches between adjacent segment polygons. A
            // null thickness adds none.
            if (i < x.length - 2) { // Fill junction between curves (not for
                                    // last curve)
                if (thickness instanceof Double) {
                    fillCircleLogicalR(g, x[i + 1], y[i + 1], ((Double) thickness).doubleValue() / 2);
                } else if (thickness instanceof Integer) {
                    fillCircleAbsoluteR(g, x[i + 1], y[i + 1], ((Integer) thickness).intValue() / 2);
                }
            }
        }
    }

    /**
     * Fill the polygon with the given x and y coordinates (logical coords).
     * 
     * @throws IllegalArgumentException
     *             if x or y is null, or the arrays are of different length.
     */
    public void fillPolygon(Graphics g, double[] x, double[] y) {
        if (x == null || y == null) {
            throw new IllegalArgumentException("Cannot fill polygon with null coords ("
                    + (x == null ? "x" : "y") + ")");
        }
        if (x.length != y.length) {
            throw new IllegalArgumentException("x-y array lengths do not match: " + x.length + ", "
                    + y.length);
        }

        // Bound coordinates of polygon to three times the screen size in each direction.
        double xMax = getDoubleX(2 * getWidth());
        double xMin = getDoubleX(-getWidth());
        // Screen y is inverted, so the negative row gives the upper logical limit.
        double yMax = getDoubleY(-getHeight());
        double yMin = getDoubleY(2 * getHeight());
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.max(xMin, Math.min(xMax, x[i]));
            y[i] = Math.max(yMin, Math.min(yMax, y[i]));
        }

        int nPoints = x.length;
        int[] xScreen = new int[nPoints];
        int[] yScreen = new int[nPoints];

        for (int i = 0; i < nPoints; i++) {
            // NaN survives Math.min and Math.max, so any NaN point skips the whole polygon.
            if (Double.isNaN(x[i]) || Double.isNaN(y[i])) {
                return;
            }
            xScreen[i] = getX(x[i]);
            yScreen[i] = getY(y[i]);
        }

        g.fillPolygon(xScreen, yScreen, nPoints);
    }

    /** Draw the polygon with the given x and y coordinates (logical coords). */
    public void drawPolygon(Graphics g, double[] x, double[] y) {
        if (x == null || y == null) {
            throw new IllegalArgumentException("Cannot fill polygon with null coords ("
                    + (x == null ? "x" : "y") + ")");
        }
        if (x.length != y.length) {
            throw new IllegalArgumentException("x-y array lengths do not match: " + x.length + ", "
                    + y.length);
        }

        int nPoints = x.length;
        int[] xScreen = new int[nPoints];
        int[] yScreen = new int[nPoints];

        for (int i = 0; i < nPoints; i++) {
            // Unlike fillPolygon, coordinates are not clamped here; infinities map to
            // ±Integer.MAX_VALUE.
            if (Double.isNaN(x[i]) || Double.isNaN(y[i])) {
                return;
            }
            xScreen[i] = getX(x[i]);
            yScreen[i] = getY(y[i]);
        }

        g.drawPolygon(xScreen, yScreen, nPoints);
    }

    /** Standard profile for arcs. */
    private static double[] dparr = new double[] {
            0., 0.09, 0.18, 0.27, 0.36, 0.45, 0.55, 0.64, 0.73, 0.82, 0.91, 1.
        };
    /**
     * dparr and dperp must match in length; dperp rises from 0 at the ends to 1 mid-chord.
     */
    private static double[] dperp = new double[] {
            0., 0.3, 0.6, 0.8, 0.95, 1., 1., 0.95, 0.8, 0.6, 0.3, 0.
        };

    /**
     * @see #drawArc(Graphics, double, double, double, double, double[], double[],
     *      double, Object)
     */
    public void drawArc(Graphics g, double x1, double y1, double x2, double y2, double displacement,
                        Object thickness) {
        // Zero displacement draws a straight thick line instead.
        if (displacement == 0.) {
            drawLineThickness(g, x1, y1, x2, y2, thickness);
        } else {
            drawArc(g, x1, y1, x2, y2, dparr, dperp, displacement, thickness);
        }
    }

    /**
     * Draw an arc from (x1,y1) to (x2,y2) with the given displacement. Points
     * are placed at fractions dparr along the line and displaced
     * perpendicularly by dperp times the displacement, where dperp is normally
     * a number between 0 (on the line) and 1 (a standard displacement).
     */
    public void drawArc(Graphics g, double x1, double y1, double x2, double y2, double[] dparr,
                        double[] dperp, double displacement, Object thickness) {

        // Arc is in x, y direction.
        double vx = x2 - x1;
        double vy = y2 - y1;
        // perp is perpendicular to (vx,vy).
        double perpx = -vy;
        // perp is as long as the chord, so displacement is relative to chord length. A chord from
        // (0,0) to (10,0) with displacement 0.1 lifts the middle points by 1.
        double perpy = vx;

        // The loop runs over dparr, so dperp must be at least as long.
        double[] x = new double[dparr.length];
        double[] y = new double[dperp.length];
        for (int i = 0; i < dparr.length; i++) {
            x[i] = x1 + vx * dparr[i] + perpx * dperp[i] * displacement;
            y[i] = y1 + vy * dparr[i] + perpy * dperp[i] * displacement;
        }

        drawLineSequence(g, x, y, thickness);
    }

    /** Fill a region delimited by a pair of functions. */
    protected void drawBoundedRegion(Graphics g, Function<Double, Double> fMin, Function<Double, Double> fMax) {
        int width = getWidth();
        for (int x = 0; x < width; x++) {
            double lx = getDoubleX(x);
            Double lyMin = boundY(fMin.apply(lx));
            // Values outside the view are clamped, so the fill stops at the canvas edge.
            Double lyMax = boundY(fMax.apply(lx));
            // Skip columns where either function is undefined.
            if (lyMin == null || lyMax == null) {
                continue;
            }
            int yMin = getY(lyMin);
            int yMax = getY(lyMax);
            // Screen y grows downward, so fMax lies above fMin only when its row is smaller. A gap
            // of one pixel or less, or fMin above fMax, draws nothing in that column.
            if (yMax < yMin - 1) {
                g.drawLine(x, yMin, x, yMax);
            }
        }
    }

    /** Draw a function. */
    protected void drawFunction(Graphics g, Function<Double, Double> f) {
        int width = getWidth();
        Integer xOld = -1;
        Integer yOld = null;
        // Starting one column left of the canvas makes the first segment reach column 0. An
        // undefined value leaves xOld and yOld unchanged, so the next defined point is joined
        // across the gap.
        for (int x = -1; x < width; x++) {
            double lx = getDoubleX(x);
            Double ly = boundY(f.apply(lx));
            if (ly == null) {
                continue;
            }
            int y = getY(ly);
            if (yOld != null) {
                g.drawLine(xOld, yOld, x, y);
            }
            xOld = x;
            yOld = y;
        }
    }

    /** Draw a function. */
    protected void drawFunction(Graphics g, Function<Double, Double> f, int thickness) {
        int width = getWidth();
        Integer xOld = -1;
        Integer yOld = null;
        for (int x = -1; x < width; x++) {
            double lx = getDoubleX(x);
            Double ly = boundY(f.apply(lx));
            if (ly == null) {
                continue;
            }
            int y = getY(ly);
            if (yOld != null) {
                for (int i = 0; i < thickness; i++) {
                    // Offsets are centred on the curve: thickness 3 draws rows -1, 0 and 1, and
                    // thickness 4 draws -2 to 1. Zero or negative thickness draws nothing.
                    int off = -thickness / 2 + i;
                    g.drawLine(xOld, yOld + off, x, y + off);
                }
            }
            xOld = x;
            yOld = y;
        }
    }

    
    /** Draw min, arithmetic mean, and max functions. */
    public void drawMinAvgMax(Graphics g, List<Function<Double, Double>> fList) {
        // The list must hold one function, or at least three in the order min, mean, max. An empty
        // or two-element list fails on get.
        if (fList.size() == 1) {
            drawFunction(g, fList.get(0));
        } else {
            Color lc = g.getColor();
            // Blends halfway toward white and keeps alpha, so (0, 0, 255) becomes (127, 127, 255):
            // a lighter shade of the line color.
            Color fillColor = new Color((lc.getRed() + 255) / 2,
                    (lc.getGreen() + 255) / 2,
                    (lc.getBlue() + 255) / 2, lc.getAlpha());
            g.setColor(fillColor);
            // The region is filled before the mean so the mean line stays on top.
            drawBoundedRegion(g, fList.get(0), fList.get(2));

            g.setColor(lc);
            drawFunction(g, fList.get(1));
        }
    }

}
