/*
 * Swing window that charts a table's segment history as time against version and redraws it every
 * second from a background thread. refresh reloads the table, its definition and version 0's time
 * from the segment history, bootstrapping the history when none exists, reloads versions when the
 * schema version passes the highest seen, and then repaints the canvas. The canvas reads those
 * fields when painting: for each version it draws a full rectangle from getLatestEmptyTime to now
 * and an empty one from the earliest time up to that point. Any exception from refresh or painting
 * is stored and from then on shown centred in place of the chart.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.analytics.client.AnalyticsEngine;
import com.brivavel.analytics.client.Table;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.viz.ColorProperties;
import com.brivavel.viz.XYCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JFrame;

public final class TableVisualiser extends JFrame
{   
    private static final long serialVersionUID = 1L;
    
    private SchemaManager schemaManager;
    private TableVizCanvas canvas;
    private String tableName;
    private SegmentHistory history;
    private TableDef tableDef;
    private Table table;
    /**
     * Version 0's time from getLatestEmptyTime; it sets the left edge of the x axis.
     */
    private long minTime;
    /**
     * Highest version seen; it sets the top of the y range, and a schema version above it triggers
     * a version reload.
     */
    private int maxVersion;
    private Collection<Integer> versions;
    
    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("please provide table name as parameter");
            System.exit(1);
        }
        try
        {
            AnalyticsEngine.initialize();
            
            String tableName = args[0];
            TableVisualiser tViz = new TableVisualiser(tableName);
            
            tViz.setPreferredSize(new Dimension(800, 600));
            tViz.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            tViz.setVisible(true);
        }
        catch (IOException exn)
        {
            System.out.println("Could not connect to analytics engine");
            System.exit(1);
        }
    }
    
    /**
     * Set by refresh or paint on failure and never cleared in this class, so once it is set the
     * window shows only the message.
     */
    private Exception exn = null;
    
    public TableVisualiser(String tableName) throws IOException
    {
        history = new SegmentHistoryImpl();
        this.tableName = tableName;

        schemaManager = AnalyticsEngine.getSchemaManager();
        
        // Runs before the canvas exists, so its repaint is skipped; a failure here is stored in
        // exn rather than thrown.
        refresh();
    
        Container cont = getContentPane();
        cont.setLayout(new BorderLayout());
        canvas = new TableVizCanvas(); 
        canvas.setPreferredSize(new Dimension(800, 600));
        cont.add(canvas, BorderLayout.CENTER);
        // Loops until interrupted on a non-daemon thread; the EXIT_ON_CLOSE set in main is what
        // ends the process when the window closes.
        Thread refreshThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Thread.sleep(1000);
                        // refresh runs on this thread, not the event dispatch thread, and writes
                        // the fields that paint reads.
                        refresh();
                    }
                }
                catch (InterruptedException exn)
                {
                    throw new RuntimeException(exn);
                }
            }
        });
        refreshThread.setName("refresh");
        refreshThread.start();
        pack();
    }
    
    public void refresh()
    {
        try
        {
            table = AnalyticsEngine.getTable(tableName);
            tableDef = schemaManager.getTable(tableName);

            Long minTimeFound = history.getLatestEmptyTime(tableName, 0);
            if (minTimeFound == null)
            {
                history.bootstrap(tableName);
                minTimeFound = history.getLatestEmptyTime(tableName, 0);
                // Reset so that any schema version above 0 forces a version reload below.
                maxVersion = 0;
            }
            // If the history is still empty after bootstrap, unboxing null throws here; the catch
            // below stores that exception.
            minTime = minTimeFound;

            // Versions are loaded first, then reloaded only when the schema version exceeds the
            // highest version seen so far.
            if (versions == null || tableDef.version > maxVersion)
            {
                refreshVersions();
            }
        }
        catch (Exception exn)
        {
            this.exn = exn;
        }
        // The canvas is an AWT component, which a repaint of the frame does not reach. The first
        // refresh runs before the canvas is made.
        if (canvas != null)
            canvas.repaint();
    }
    
    private void refreshVersions() throws IOException
    {
        // Versions only ever raise maxVersion here, so its previous value acts as a floor.
        versions = table.getVersions(); 
        for (Integer version : versions)
        {
            maxVersion = Math.max(version, maxVersion);
        }
    }
    
    private final class TableVizCanvas extends XYCanvas
    {
        private static final long serialVersionUID = 1L;

        /**
         * Milliseconds per hour, kept as a double so x coordinates are fractional hours.
         */
        private double hour = 3600000;
        
        
        private ColorProperties emptyProps = new
                ColorProperties(Color.white, Color.white, Color.black);
        private ColorProperties dirtyProps = new
                ColorProperties(new Color(255, 100, 100), Color.black, Color.black);
        private ColorProperties fullProps = new
                ColorProperties(new Color(100, 255, 100), new Color(100, 255, 100), Color.black);

        public TableVizCanvas()
        {
        }
        
        
        @Override
        public void paint(Graphics graphics)
        {
            if (exn == null) 
            {
                try
                {
                    long now = System.currentTimeMillis();
                    // Times become hours relative to now, so now is x = 0 and earlier times are
                    // negative; e.g. a minTime two hours back gives xStart = -2.0.
                    double xStart = (minTime - now)/hour;
                    setXRange(xStart, 0);
                    // One y unit per version: version v spans v to v + 1.
                    setYRange(0, maxVersion + 1);
                    super.drawAxes(graphics);
                    
                    for (Integer version : versions)
                    {
                        long latestEmpty = history.getLatestEmptyTime(tableName, version);
                        double xLatestEmpty = (latestEmpty - now)/hour;
                        // Full rectangle from the latest empty time to now; e.g. at -0.5 it has
                        // width 0.5 and ends at x = 0.
                        drawRectangle(graphics, xLatestEmpty, version, 0 - xLatestEmpty, 1, fullProps);
                        // Empty rectangle fills the rest of the row back to xStart.
                        drawRectangle(graphics, xStart, version, xLatestEmpty - xStart, 1, emptyProps);
                    }
                }
                catch (Exception dexn)
                {
                    exn = dexn;
                }
            }
            if (exn != null)
            {
                Font font = new Font("Arial", Font.BOLD, 25);
                graphics.setFont(font);
                FontMetrics metrics = graphics.getFontMetrics();
                // The message is centred using its measured width and the font's ascent.
                String message = exn.getClass().getSimpleName() + ": " + exn.getMessage();
                final int x = (getWidth() - metrics.stringWidth(message)) / 2;
                final int y = (getHeight() - metrics.getAscent()) / 2;
                graphics.drawString(message, x, y);
            }
        }
    }    
}
