/*
 * Plots one or more Guava functions of a double onto an XYCanvas. Each function is added through
 * the one-argument addFunction, which appends it to functionList, creates its FunctionRecord in
 * functionMap and asks for a repaint; the other overloads then set fields on that record. paint
 * walks functionList in insertion order, looks up each record and samples it one pixel column at a
 * time. It then draws the axes, the title and, if enabled, a key of labels. setAutomaticYLimits
 * samples every function over the current x range to choose the y range.
 */
package com.brivavel.viz;

import com.google.common.base.Function;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

public class FunctionCanvas extends XYCanvas {

	private static final long serialVersionUID = 1L;

	public enum Corner {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	/** do not assume must be in correspondence */
	protected Map<Function<Double, Double>, FunctionRecord> functionMap = new HashMap<Function<Double, Double>, FunctionRecord>();

	/**
	 * A list allows the same function twice, but the map keeps one record per function, so a
	 * repeated add draws the later record twice.
	 */
	private final List<Function<Double, Double>> functionList = new LinkedList<Function<Double, Double>>();

	/** Title of window */
	protected String title;
	protected Color labelColor = Color.black;

	public static final int TOP = 0;
	public static final int BOTTOM = 1;

	protected int labelLocation = TOP;

	/** in case used in a window */
	protected JFrame frame;

	/**
	 * Closing this frame ends the whole JVM because of EXIT_ON_CLOSE, and the frame is kept in the
	 * field.
	 */
	public JFrame putInWindow() {
		frame = new JFrame();
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(this, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800, 600);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	/** Replace all functions with the given one */
	public void setFunction(Function<Double, Double> func) {
		functionMap.clear();
		functionList.clear();
		if (func != null)
			addFunction(func);
	}

	/**
	 * Unchecked, so callers adding or removing a null function need not declare it.
	 */
	public static class VizException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public VizException(String msg) {
			super(msg);
		}
	}

	/** Add a function to the plot */
	public FunctionRecord addFunction(Function<Double, Double> f) {
		if (f == null)
			throw new VizException("Cannot add null function");
		functionList.add(f);
		// The default label number comes from the list size after appending. Adding two functions,
		// removing one and adding another gives "function_2" again.
		int n = functionList.size();
		FunctionRecord r = new FunctionRecord(f, Color.black, "function_"
				+ n);
		functionMap.put(f, r);
		// Only addFunction repaints. The setters and removeFunction change records silently, so
		// their effect shows at the next repaint.
		repaint();
		return r;
	}

	public FunctionRecord addFunction(Function<Double, Double> f, double minX,
			double maxX) {
		// Fields are set after repaint was requested, which Swing only queues, so the following
		// paint normally sees them.
		FunctionRecord r = addFunction(f);
		r.minX = minX;
		r.maxX = maxX;
		return r;
	}

	public FunctionRecord addFunction(Function<Double, Double> f, Color c) {
		FunctionRecord r = addFunction(f);
		r.color = c;
		return r;
	}

	public FunctionRecord addFunction(Function<Double, Double> f, Color c,
			String label) {
		FunctionRecord r = addFunction(f);
		r.color = c;
		r.label = label;
		return r;
	}

	public FunctionRecord addFunction(Function<Double, Double> f, double minX,
			double maxX, Color c) {
		FunctionRecord r = addFunction(f, minX, maxX);
		r.color = c;
		return r;
	}

	/**
	 * Set the domain for the function. Pass in null to leave either value as
	 * the current value.
	 * 
	 * @param f
	 * @param minX
	 * @param maxX
	 */
	public void setFunctionDomain(Function<Double, Double> f, Double minX,
			Double maxX) {
		// Unknown functions are ignored rather than reported.
		if (!functionMap.containsKey(f))
			return;
		FunctionRecord r = functionMap.get(f);
		if (minX != null)
			r.minX = minX;
		if (maxX != null)
			r.maxX = maxX;
	}

	/** Remove a function from the plot */
	public void removeFunction(Function<Double, Double> f) {
		if (f == null)
			throw new VizException("Cannot remove null function");
		functionMap.remove(f);
		functionList.remove(f);
	}

	/** Change color of function */
	public void setFunctionColor(Function<Double, Double> f, Color c) {
		FunctionRecord r = functionMap.get(f);
		if (r != null) {
			r.color = c;
		}
	}

	public void setFunctionThickness(Function<Double, Double> f, int thickness) {
		FunctionRecord r = functionMap.get(f);
		if (r != null) {
			// Any non-null weight switches drawFunction from drawLine to drawLineThickness.
			r.lineWeight = thickness;
		}
	}

	/** Set label of function */
	public void setFunctionLabel(Function<Double, Double> f, String l) {
		FunctionRecord r = functionMap.get(f);
		if (r != null) {
			r.label = l;
		}
	}

	@Override
	public void paint(Graphics g) {
		// Curves are painted first so that the axes, title and key land on top of them.
		for (Function<Double, Double> f : functionList) {
			FunctionRecord r = functionMap.get(f);
			drawFunction(g, r);
		}

		drawAxes(g);

		// Draw the title
		if (title != null) {
			g.setFont(labelFont);
			g.setColor(labelColor);

			FontMetrics fm = g.getFontMetrics(labelFont);
			int stringWidth = fm.stringWidth(title);
			int stringHeight = fm.getHeight();
			// Centred horizontally, for example width 800 and text width 100 give x = 350. Using
			// the font height as the baseline keeps the text inside the top edge.
			g.drawString(title, getWidth() / 2 - stringWidth / 2, stringHeight);
		}

		if (showKey)
			drawKey(g, keyHAlign, keyVAlign);
	}

	private boolean showKey = false;
	private HA keyHAlign = HA.RIGHT;
	private VA keyVAlign = VA.TOP;

	public void setShowKey(boolean showKey) {
		this.showKey = showKey;
	}

	public void setKeyAlignment(HA hAlign, VA vAlign) {
		this.keyHAlign = hAlign;
		this.keyVAlign = vAlign;
	}

	/** Title of this plot */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Draw a given function on g */
	protected void drawFunction(Graphics g, FunctionRecord r) {
		final int xStep = 1;

		g.setColor(r.color);
		// Drawing starts at whichever is larger, the visible left edge or the record's own minX,
		// because the default minX is -Double.MAX_VALUE.
		double logicalX = Math.max(getXMin(), r.minX);
		Double logicalY = r.function.apply(logicalX);

		int oldX = getX(logicalX);
		Integer oldY = getY(logicalY);

		// The previous point is also kept in logical units, since drawLineThickness takes logical
		// coordinates while drawLine takes pixels.
		Double olx = logicalX, oly = logicalY;

		// The condition both stops the loop and assigns logicalX for the column. Because it tests
		// oldX, the column just past the width is still drawn to.
		for (int x = oldX + xStep; oldX <= getWidth()
				&& r.maxX > (logicalX = getDoubleX(x)); x += xStep) {
			logicalY = r.function.apply(logicalX);
			Integer y = getY(logicalY);

			Object thickness = r.lineWeight;
			if (thickness == null) {
				// skip segments with an undefined or entirely off-screen end
				if (y != null && oldY != null && (oldY > 0 || y > 0)
					)
					g.drawLine(oldX, (int) oldY, x, (int) y);
			} else {
				if (y != null && oldY != null && (oldY > 0 || y > 0)
					)
					drawLineThickness(g, olx, oly, logicalX, logicalY,
							thickness);
			}
			// Previous values advance even when a segment was skipped, so a null y removes the
			// segments on both sides of it.
			oldY = y;
			oldX = x;
			olx = logicalX;
			oly = logicalY;
		}
	}

	protected void drawKey(Graphics g, HA xAlignment, VA yAlignment) {
		FontMetrics fm = g.getFontMetrics();
		int dy;
		int lineHeight = fm.getHeight() + axisLabelBorder;

		int y, x;
		if (yAlignment == VA.TOP) {
			dy = lineHeight;
			y = 0;
		} else if (yAlignment == VA.CENTER) {
			dy = lineHeight;
			// Centres the block of labels, for example height 600, three functions and lineHeight
			// 14 give y = 279. The count includes records without a colour, which take no row.
			y = (getHeight() - functionList.size() * lineHeight) / 2;
		} else {
			dy = -lineHeight;
			// Bottom alignment starts at the lower edge and steps upward, so the first function is
			// listed lowest.
			y = getHeight();
		}

		if (xAlignment == HA.LEFT)
			x = 0;
		else if (xAlignment == HA.CENTER)
			x = getWidth() / 2;
		else
			x = getWidth();

		for (Function<Double, Double> f : functionList) {
			FunctionRecord r = functionMap.get(f);
			if (r.color != null) {
				g.setFont(r.font);
				g.setColor(r.color);
				drawString(g, r.label, x, y, xAlignment, yAlignment);
				y += dy;
			}
		}
	}

	public void setAutomaticYLimits() {
		// The map is unordered, but that is harmless because only the overall min and max are
		// kept. With no functions the y range stays unchanged. Each record's own domain is
		// ignored.
		Iterator<Function<Double, Double>> it = functionMap.keySet().iterator();
		if (!it.hasNext())
			return;
		Function<Double, Double> f = it.next();
		double xLow = getXMin();
		double xHigh = getXMax();
		double[] minMax = approxMinMax(f, xLow, xHigh);
		double yLow = minMax[0];
		double yHigh = minMax[1];
		while (it.hasNext()) {
			f = it.next();
			minMax = approxMinMax(f, xLow, xHigh);
			yLow = Math.min(yLow, minMax[0]);
			yHigh = Math.max(yHigh, minMax[1]);
		}
		setYRange(yLow, yHigh);
	}

	/** Returns an array with the min and max */
	protected double[] approxMinMax(Function<Double, Double> f, double xLow,
			double xHigh) {
		// Takes eleven evenly spaced samples including both ends, for example 0, 1, …, 10 for the
		// range 0 to 10. Peaks between samples are missed.
		final int nSteps = 10;
		double min = f.apply(xLow);
		double max = f.apply(xHigh);
		for (int i = 0; i <= nSteps; i++) {
			double x = xLow + (xHigh - xLow) / nSteps * i;
			min = Math.min(min, f.apply(x));
			max = Math.max(max, f.apply(x));
		}
		return new double[] { min, max };
	}

	/** Record for a function to be plotted */
	public class FunctionRecord {
		Function<Double, Double> function;
		double minX = -Double.MAX_VALUE;
		double maxX = Double.MAX_VALUE;

		public Color color;
		public String label;
		/**
		 * Null means a plain one-pixel line.
		 */
		public Object lineWeight = null;
		public Font font = new Font("Arial", Font.PLAIN, 10);

		FunctionRecord(Function<Double, Double> function, Color color,
				String label) {
			this.function = function;
			this.color = color;
			this.label = label;
		}

		FunctionRecord(Function<Double, Double> function, Color color,
				String label, double minX, double maxX) {
			this(function, color, label);
			this.minX = minX;
			this.maxX = maxX;
		}
	}
}
