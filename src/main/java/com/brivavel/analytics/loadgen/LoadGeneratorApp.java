/*
 * Generates load against an analytics server by building one value generator per table dimension
 * and running several worker threads that submit the resulting events. The constructor reads
 * properties, sets the URL (which loads the schema and table), and applies any `vgs` generator
 * choices. It must run in that order so that `dims` and the generator menus exist first. In
 * headless mode `main` starts the workers and polls until they finish; in gui mode a Swing frame
 * drives start, stop, table choice and generator choice. The `updateRates` override appends (time,
 * event count) samples under `eventRateDataLock`, which `ProgressCanvas` redraws as a rate graph.
 */
package com.brivavel.analytics.loadgen;

import com.brivavel.analytics.cli.Cli;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.PathDim;
import com.brivavel.analytics.model.dim.StringDim;
import com.brivavel.analytics.server.AnalyticsApplication;
import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.analytics.server.ServiceManager;
import com.brivavel.util.AProperties;
import com.brivavel.util.Pair;
import com.brivavel.viz.XYCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Mass generator -- generates i/o on multiple concurrent threads
 */
@SuppressWarnings("serial")
public final class LoadGeneratorApp extends TableClient {

  /**
   * Cap applied to generated StringDim and PathDim values when the `maxStringLength` property is
   * absent.
   */
  protected static final int DEFAULT_MAX_STRING_LENGTH = 200;

  /**
   * Line graph of event submission rate, derived from the samples in `eventRateData`. Its
   * constructor starts a background repaint thread, so creating one begins a loop that lives until
   * interrupted.
   */
  class ProgressCanvas extends XYCanvas {

    private static final long serialVersionUID = 1L;

    /**
     * Wakes once a second and repaints the outer `eventCountCanvas` field, so the graph refreshes
     * without any event from the data side.
     */
    Thread repaintThread = null;

    ProgressCanvas() {
      setBackground(Color.white);
      super.setXMin(0);
      super.setYMin(0);
      repaintThread = new Thread(new Runnable() {
        public void run() {
          try {
            while (true) {
              Thread.sleep(1000);
              eventCountCanvas.repaint();
            }
          } catch (InterruptedException e) {
          }
        }
      });
      repaintThread.start();
    }

    /**
     * Holds `eventRateDataLock` for the whole draw, so `updateRates` cannot append a sample and
     * `start` cannot null the list mid-paint. A rate needs two samples, hence the separate
     * messages for zero samples and one sample.
     */
    public void paint(Graphics g) {

      synchronized (eventRateDataLock) {

        if (eventRateData == null) {
          g.setColor(Color.gray);
          g.drawString("No data", 30, 30);
        } else {
          int numEvents = eventRateData.size();
          if (numEvents == 0) {
            g.setColor(Color.gray);
            g.drawString("No data", 30, 30);
          } else if (numEvents == 1) {
            g.setColor(Color.black);
            g.drawString("Insufficient data", 30, 30);
          } else {

            Pair<Long, Integer> start = eventRateData.get(0);
            Pair<Long, Integer> end = eventRateData.get(numEvents - 1);

            long minTime = start.getKey();
            long maxTime = end.getKey();

            double[] x = new double[numEvents];
            double[] rates = new double[numEvents - 1];
            double maxRate = 0d;

            Pair<Long, Integer> oldCount = start;
            // X values are whole seconds since the first sample, because long division by 1000L
            // truncates. For example, 2500 ms after the start plots at 2.
            x[0] = 0; // time axis in seconds
            for (int i = 0; i < numEvents - 1; i++) {
              Pair<Long, Integer> newCount = eventRateData.get(i + 1);
              x[i + 1] = (newCount.getKey() - minTime) / 1000L;
              // Each rate is the count delta over the time delta in seconds between neighbouring
              // samples. For example, counts 100 at 1000 ms and 400 at 3000 ms give 300 / 2.0 =
              // 150 events per second.
              rates[i] = (newCount.getValue() - oldCount.getValue())
                  / ((newCount.getKey() - oldCount.getKey()) / 1000d);
              maxRate = Math.max(maxRate, rates[i]);
              oldCount = newCount;
            }
            // Axis ranges are fitted to the data each paint: x runs to the last sample's offset
            // and y to the largest rate seen.
            super.setXMax((maxTime - minTime) / 1000L);
            super.setYMax(maxRate);

            super.drawAxes(g);
            // The first segment is flat at `rates[0]` from x[0] to x[1]. Each later segment joins
            // the previous rate at x[i] to the next rate at x[i+1]. With three samples:
            // (x0,r0)-(x1,r0), then (x1,r0)-(x2,r1).
            super.drawLine(g, x[0], rates[0], x[1], rates[0]);
            for (int i = 1; i < numEvents - 1; i++) {
              super.drawLine(g, x[i], rates[i - 1], x[i + 1], rates[i]);
            }
          }
        }
      }
    }
  }

  private static Logger logger = Logger.getLogger(LoadGeneratorApp.class);

  /**
   * Reads command-line properties. If `makeTables` is true, it first loads the demo tables into
   * the server at `url`. Headless runs return only after every worker has finished; gui runs hand
   * control to the Swing frame.
   */
  public static void main(String[] args) {

    AProperties props = new AProperties();
    props.parseParams(args);

    LoadGeneratorApp app = null;
    try {

      if (props.getBoolean("makeTables", false)) {
        makeTables(props.getProperty("url", AnalyticsApplication.DEFAULT_URL));
      }

      app = new LoadGeneratorApp(props);

      if (!app.gui) {
        app.start();
        // Keeps polling after a stop while workers are still winding down, logging how many remain
        // each second.
        while (app.isRunning() || app.threadsRunning.get() > 0) {
          if (!app.isRunning()) {
            logger.warn("Waiting for threads to finish -- "
                + app.threadsRunning.get() + " remaining");
          }
          Thread.sleep(1000);
        }
        if (app != null)
          app.shutdown();
      } else {
        app.show();
      }
    } catch (Exception exn) {
      // Any failure while building or starting the app ends the JVM with status 1.
      logger.error("Failed to start load generator: " + exn.getMessage(), exn);
      System.exit(1);
      if (app != null)
        app.shutdown();
    }
  }

  @Override
  public void shutdown() {
    // Stops and joins the workers before the superclass tears down its own state.
    logger.info("shutdown, so stop");
    stop();
    super.shutdown();
  }

  private static String demoTableFile = "/etc/brivavel/demo-tables"; 
  
  /**
   * Feeds the demo table file to `Cli` as its input script, against the given URL. A missing or
   * failing file is only logged, so the app goes on to start without those tables.
   */
  private static void makeTables(String url) {
    /* We automatically load the standard demo tables. */
    AProperties props = new AProperties();
    props.setProperty("url", url);
    // Set verbosity to 2 (LOTS) so we get debug output even if we exeute this from
    // the command line and pass no parameters (the Cli rejects a 'debug' key):
    props.setProperty("verbosity", "2");
    File f = new File(demoTableFile);
    try (InputStream in = new FileInputStream(f)) {
      Cli cli = new Cli(in, props);
      cli.run();
    } catch (FileNotFoundException e) {
      logger.error("Cannot load tables: file '" + demoTableFile + "' does not exist");
    } catch (Exception e) {
      logger.error("Error trying to load tables: " + e.getMessage());
    }
  }
  
  /**
   * Minimum average events per second, checked in `updateRates` once ten seconds have passed. The
   * default 0 never fails, since an average rate cannot be negative.
   */
  int assertMinEventRate;

  // gui components

  private boolean autoRandom = false;
  /**
   * `btnRandom` is disabled while auto-randomising is on, so the two cannot be used together.
   */
  private JButton btnAutoRandom;
  private JButton btnRandom;

  public JButton btnStart, btnStop;

  private ProgressCanvas eventCountCanvas = null;

  // Value generators

  public ValueGenerator<Object[]> eventGenerator;

  private JTextArea eventLogArea;

  /**
   * Null until the first `updateRates` after each `start`, which resets it. Every read, write and
   * reset goes through `eventRateDataLock`.
   */
  private List<Pair<Long, Integer>> eventRateData = null;
  private final Object eventRateDataLock = "";

  public JFrame frame;
  private JPanel generatorMenuPanel;
  private JComboBox[] generatorMenus;
  private String[][] generatorOptions;

  // Are we in gui mode?
  public boolean gui;

  private ImageIcon iconAutoOn, iconAutoOff;

  /**
   * Wall-clock millis of the last `randomise`, used by `updateRates` to re-randomise after more
   * than ten seconds.
   */
  private long lastRandomTime = 0L;

  /**
   * Stays null unless the `maxEvents` property is present.
   */
  Integer maxEvents = null;
  
  Integer maxStringLength;

  /** The number of events to mput at once */
  public final int mputSize;

  private final int numThreads;

  public final double pRepeat;

  /**
   * Fixed seed, so the Random sequence handed to `canonicalVG` is the same on every run.
   */
  protected Random r = new Random(1);

  public Thread reportThread;

  private Thread[] runThreads;

  /**
   * Headless source of each dimension's generator option, indexed like `dims`. It is resized by
   * `setTable`, and unset entries reach `canonicalVG` as null.
   */
  private String[] selectedDimVG;
  
  public boolean showEvents = false;

  private JComboBox tableComboBox;

  private JTextArea templateArea;

  private JTextField urlLabel;

  /**
   * Shared by every generator menu. A change in any one menu rebuilds the whole event generator.
   */
  private final ActionListener vgListener = new ActionListener() {
    public void actionPerformed(ActionEvent arg0) {
      setValueGenerator();
    }
  };

  /**
   * Set only when the `out` property is given; the value `-` writes to standard output instead of
   * a file.
   */
  public PrintWriter outputWriter = null;

  /**
   * Properties read here: `debug`, `out`, `gui`, `pRepeat`, `numThreads`, `maxStringLength`,
   * `url`, `assertMinEventRate`, `vgs`, `mput` and `maxEvents`. A URL that refuses connection is
   * only logged, leaving the app without a table.
   */
  public LoadGeneratorApp(AProperties props) throws IOException {
    super(props);

    logger.info("Properties: " + props);

    // default log level can be overridden from command line in the props,
    // but it is less configurable (e.g. can't affect other classes in this
    // package)
    String level = props.getProperty("debug");
    if (level != null) {
      Level l = Level.toLevel(level);
      // The level is only ever made more verbose: it is applied only when the logger is not
      // already enabled for it.
      if (!logger.isEnabledFor(l)) {
        Logger.getLogger("com.brivavel").setLevel(l);
        logger.setLevel(l);
      }
    }

    String outFile = props.getProperty("out");
    if (outFile != null) {
      if ("-".equals(outFile)) {
        outputWriter = new PrintWriter(System.out);
      } else {
        File file = new File(outFile);
        outputWriter = new PrintWriter(new FileOutputStream(file));
      }
      // Whenever an output file is given, the inherited `useTotalEventCount` flag is switched on.
      this.useTotalEventCount = true;
    }

    // The frame must exist before `setURL` below, because `setURL`, `loadSchema` and `setTable`
    // write to its widgets in gui mode.
    gui = props.getBoolean("gui", true);
    if (gui) {
      logger.warn("# Make gui");
      makeFrame();
    }

    pRepeat = props.getDouble("pRepeat", 0.0d);
    logger.warn("# pRepeat = " + pRepeat);

    numThreads = props.getInt("numThreads", 1);
    logger.warn("# numThreads = " + numThreads);
    // Zero or negative thread counts abort construction with a `ServerException`.
    if (this.numThreads < 1) {
      throw new ServerException("No threads, exiting!");
    }

    // Set before the URL, whose first table gets its generators at once.
    maxStringLength = props.getInt("maxStringLength", DEFAULT_MAX_STRING_LENGTH);
    logger.warn("# max string length = " + maxStringLength);

    String url = props.getProperty("url", AnalyticsApplication.DEFAULT_URL);
    try {
      logger.warn("# url = " + url);
      setURL(url);
    } catch (ConnectException e) {
      logger.warn("Failed to set url to " + url);
    }

    assertMinEventRate = props.getInt("assertMinEventRate", 0);
    if (assertMinEventRate > 0) {
      logger.warn("# assert event rate > " + assertMinEventRate);
    }

    // Applied after the URL so that `dims`, and in gui mode the menus, already exist.
    // `setVGChoices` rebuilds the event generator itself.
    String[] vgs = props.getList("vgs");
    if (vgs != null) {
      setVGChoices(vgs);
    }
    logger.warn("# vgs = " + Arrays.toString(vgs));

    mputSize = props.getInt("mput", 0);
    // Only checked when assertions are enabled; otherwise a negative value passes through.
    assert mputSize >= 0;
    if (mputSize == 0) {
      logger.warn("# (mputSize = 0) : put events one at a time");
    } else {
      logger.warn("# (mputSize = " + mputSize + ") : mput events in batches of "
          + mputSize);
    }

    if (props.containsKey("maxEvents")) {
      maxEvents = props.getInt("maxEvents");
      logger.warn("# maxEvents = " + maxEvents + " events");
    }

    if (level != null) {
      // This is done twice to ensure that it is printed even if we are running
      // in "client mode"
      logger.warn("# debug = " + level);
      Level l = Level.toLevel(level);
      if (l == null) {
        logger.warn("Could not parse log level '" + level + "'");
      } else {
        Logger brivavelLog = Logger.getLogger("com.brivavel");
        brivavelLog.warn("# Setting debugging level to " + l);
        brivavelLog.setLevel(l);
      }
    }
    // The connection pool is sized to the thread count, with floors of 2 per route and 20 in
    // total. For example, 8 threads give 8 and 20, and 50 threads give 50 and 50.
    HttpHelper.setDefaultMaxPerRoute(Math.max(2, numThreads));
    HttpHelper.setMaxTotal(Math.max(20, numThreads));
  }

  /** Only call this from the swing event dispatch thread */
  protected synchronized void appendEvent(String event) {
    if (!this.gui)
      return;
    String str = eventLogArea.getText();
    if (str.length() > 2000) {
      // TODO: think really hard about whether this is a byte vs char problem
      str = str.substring(str.indexOf('\n') + 1);
    }
    str += event + "\n";
    eventLogArea.setText(str);
    // Scrolls to the bottom so the newest event is visible.
    eventLogArea.scrollRectToVisible(new Rectangle(0, eventLogArea.getHeight() - 2, 1, 1));
  }

  public void autoRandom(boolean autoRandom) {
    this.autoRandom = autoRandom;
    if (autoRandom) {
      btnRandom.setEnabled(false);
      btnAutoRandom.setIcon(iconAutoOn);
    } else {
      btnRandom.setEnabled(true);
      btnAutoRandom.setIcon(iconAutoOff);
    }
  }

  /** Returns an ImageIcon, or null if the path was invalid. */
  protected ImageIcon createImageIcon(String path) {
    // The path has no leading slash, so it resolves relative to this class's package.
    URL imgURL = getClass().getResource(path);
    logger.info(imgURL);
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    } else {
      logger.error("Couldn't find file: " + path);
      return null;
    }
  }

  /**
   * Every row spans the single column and fills its cell in both directions.
   */
  private GridBagConstraints gbcForRow(int row) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 0;
    gbc.gridy = row;
    return gbc;
  }

  public boolean isRunning() {
    return running.get();
  }

  @Override
  protected void loadSchema(String reader) {
    logger.info("load schema, so stop");
    stop();
    try {
      super.loadSchema(reader);
      if (gui) {
        tableComboBox.setModel(new DefaultComboBoxModel(tables));
      }
      String table = props.getProperty("table", this.tableName);
      if (table != null && !table.equals(this.tableName)) {
        setTable(table);
      }
      logger.warn("# table = " + table);
    } catch (IOException e) {
      if (gui) {
        templateArea.setText("ERROR: \n  " + e.getMessage());
      }
      eventGenerator = null;
      runFailedException = e;
    }
  }

  private void makeFrame() {

    frame = new JFrame("Load generator");
    urlLabel = new JTextField();

    templateArea = new JTextArea();
    tableComboBox = new JComboBox();
    generatorMenuPanel = new JPanel();
    eventLogArea = new JTextArea();
    btnStart = new JButton();
    btnRandom = new JButton("rand");
    btnAutoRandom = new JButton("shuffle");
    btnStop = new JButton();

    // Drawing helpers
    Container container = frame.getContentPane();
    int templateHeight = 220;
    int templateMenuHeight = 50;
    int eventLogHeight = 250;
    int eventGraphHeight = 250;

    // The layout will use grid bag constraints, with a single column and 7 rows.

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Only the event log and graph rows (rows 5 and 6) take extra vertical space when the window
    // grows.
    gridBagLayout.rowWeights = new double[] { 0d, 0d, 0d, 0d, 0d, 1d, 1d };
    gridBagLayout.columnWidths = new int[] { 0 };
    gridBagLayout.rowHeights = new int[] { 30, 30, templateHeight,
        templateMenuHeight, templateMenuHeight, eventLogHeight, eventGraphHeight, };
    gridBagLayout.columnWeights = new double[] { 1.0 };
    container.setLayout(gridBagLayout);

    int row = 0;
    // top label (url, dimenensions)
    JPanel urlPanel = new JPanel();
    setLeftFlow(urlPanel);
    JLabel ll = new JLabel("url: ");
    urlPanel.add(ll);
    urlLabel.setText(getURL());
    urlLabel.setPreferredSize(new Dimension(350, 25));
    urlLabel.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent arg0) {
        try {
          setURL(urlLabel.getText());
          urlLabel.setText(getURL());
        } catch (IOException e) {
          urlLabel.setText("Invalid config");
        }
      }
    });
    urlPanel.add(urlLabel);
    container.add(urlPanel, gbcForRow(row++));

    JPanel tempPanel = new JPanel();
    setLeftFlow(tempPanel);
    JLabel l = new JLabel("template: ");
    tempPanel.add(l);
    container.add(tempPanel, gbcForRow(row++));

    JPanel tdPanel = new JPanel();
    tdPanel.setLayout(new BorderLayout());
    // Table_name template area and menu for choosing table
    tableComboBox.setModel(new DefaultComboBoxModel(new String[0]));
    // Picking a table stops the run, then rebuilds dims, menus and generators through `setTable`.
    tableComboBox.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent arg0) {
        logger.info("Table changed, so stop");
        stop();
        int index = tableComboBox.getSelectedIndex();
        setTable(tables[index]);
      }
    });
    tdPanel.add(tableComboBox, BorderLayout.NORTH);
    JScrollPane tdScrollPane = new JScrollPane(templateArea);
    tdScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    tdPanel.add(tdScrollPane, BorderLayout.CENTER);
    container.add(tdPanel, gbcForRow(row++));

    // Dimensions panel
    generatorMenuPanel.setLayout(new GridLayout(2, 2));
    container.add(generatorMenuPanel, gbcForRow(row++));

    // Start / stop panel
    JPanel ctrlPanel = new JPanel();
    ctrlPanel.setLayout(new FlowLayout());
    ctrlPanel.add(btnStart);
    ctrlPanel.add(btnRandom);
    ctrlPanel.add(btnAutoRandom);
    ctrlPanel.add(btnStop);
    btnStart.setIcon(createImageIcon("img/go.png"));
    btnStart.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        start();
      }
    });
    btnRandom.setIcon(createImageIcon("img/randomise.png"));
    btnRandom.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent arg0) {
        randomise();
      }
    });
    iconAutoOn = createImageIcon("img/shuffle_on.png");
    iconAutoOff = createImageIcon("img/shuffle_off.png");
    // Called once the icons exist, to set the initial shuffle icon and enable `btnRandom`.
    autoRandom(false);
    btnAutoRandom.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent arg0) {
        autoRandom(!autoRandom);
      }
    });

    btnStop.setIcon(createImageIcon("img/stop.png"));
    // Stays disabled until `setRunning(true)`.
    btnStop.setEnabled(false);
    btnStop.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        logger.info("Stop pressed");
        stop();
      }
    });
    ctrlPanel.add(new JLabel("log: "));
    JCheckBox logBox = new JCheckBox();
    logBox.setSelected(this.showEvents);
    logBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        showEvents = logBox.isSelected();
      }
    });
    ctrlPanel.add(logBox);
    container.add(ctrlPanel, gbcForRow(row++));

    // Event log panel
    JPanel ePanel = new JPanel();
    ePanel.setLayout(new BorderLayout());
    ePanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Events"),
        BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    JScrollPane eScrollPane = new JScrollPane(eventLogArea);
    eScrollPane
        .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    eScrollPane.setPreferredSize(new Dimension(400, 250));
    ePanel.add(eScrollPane, BorderLayout.CENTER);
    container.add(ePanel, gbcForRow(row++));

    // Event graph panel
    JPanel grPanel = new JPanel();
    grPanel.setLayout(new BorderLayout());
    grPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Event submission rate"),
        BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    // Creating the canvas here starts its repaint thread as soon as the frame is built.
    eventCountCanvas = new ProgressCanvas();
    eventCountCanvas.setSize(400, 250);
    grPanel.add(eventCountCanvas, BorderLayout.CENTER);
    container.add(grPanel, gbcForRow(row++));

    frame.pack();
    // Closing the window ends the JVM.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  /**
   * A new Thread is made for each `start`, because a finished Thread cannot be restarted.
   */
  private Thread makeReportThread() {
    Thread thread = new Thread(new Reporter());
    thread.setName("Reporter");
    return thread;
  }

  /**
   * Generate some new preset values for value generators & click start yourself
   */
  public void randomise() {
    // Needs `eventGenerator` to be built. The timestamp it records sets the next auto-randomise
    // point.
    eventGenerator.randomise();
    lastRandomTime = System.currentTimeMillis();
  }

  private void setLeftFlow(Container container) {
    FlowLayout layout = new FlowLayout();
    layout.setAlignment(FlowLayout.LEFT);
    container.setLayout(layout);
  }

  /**
   * Button state is changed through `invokeLater`, so callers on worker threads never touch Swing
   * directly.
   */
  public void setRunning(final boolean running) {
    this.running.set(running);
    logger.warn("Set running to " + running);
    if (gui) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          btnStart.setEnabled(!running);
          btnStop.setEnabled(running);
        }
      });
    }
  }

  @Override
  public void setTable(String table) {
    logger.info("set table " + table + ", so stop");
    stop();
    super.setTable(table);

    if (dims == null) {
      throw new IllegalArgumentException("Failed to set table '" + table
          + "' -- no such table known");
    }
    // Sized to the new dimension count, dropping any choices made for the previous table.
    selectedDimVG = new String[dims.length];
    TableDef tableDef = schema.getTable(table);
    if (gui) {
      if (table == null) {
        templateArea.setText("No tables found");
        return;
      }
      int index = indexOfTable(table);
      tableComboBox.setModel(new DefaultComboBoxModel(tables));
      tableComboBox.setSelectedIndex(index);
      templateArea.setText(tableDef.toString());

      // Two rows of `dims.length` columns: the name labels fill the first row and their menus the
      // second.
      generatorMenuPanel.setLayout(new GridLayout(2, dims.length));
      generatorMenuPanel.removeAll();
      generatorMenus = new JComboBox[dims.length];
      generatorOptions = new String[dims.length][];

      for (com.brivavel.analytics.model.dim.Dimension<?, ?> dim : dims) {
        generatorMenuPanel.add(new JLabel(dim.name()));
      }
      for (int i = 0; i < dims.length; i++) {
        generatorOptions[i] = ValueGeneratorFactory.getOptions(dims[i]);
        generatorMenus[i] = new JComboBox();
        generatorMenus[i].setModel(new DefaultComboBoxModel(generatorOptions[i]));
        generatorMenus[i].addActionListener(vgListener);
        generatorMenuPanel.add(generatorMenus[i]);
      }
      generatorMenuPanel.revalidate();
      frame.repaint();
    } else if (tableDef == null) {
      throw new IllegalArgumentException("No such table '" + table + "'");
    }
    String vgString = tableDef.props().getProperty("vgs");
    if (vgString != null) {
      // Empty tokens are kept, so positions stay aligned with dimensions. For example, `a,,b`
      // gives three choices, the second one empty.
      String[] _vgs = StringUtils.splitPreserveAllTokens(vgString, ',');
      setVGChoices(_vgs);
    }

    setValueGenerator();
  }

  @Override
  public final void setURL(String url) throws IOException {
    super.setURL(url);
    if (gui) {
      urlLabel.setText(this.url);
    }

  }

  /**
   * Builds one generator per dimension from the menu choice (gui) or from `selectedDimVG`
   * (headless). String and path generators are wrapped to cap their length. All of them are
   * combined through `mux` into `eventGenerator`, whose limit is reset to `Integer.MAX_VALUE`. It
   * logs the choices, for example `Set new value generators a, b`.
   */
  private void setValueGenerator() {

    StringBuilder sb = new StringBuilder();
    sb.append("Set new value generators ");

    ValueGenerator<?>[] vgs = new ValueGenerator[dims.length];
    for (int i = 0; i < dims.length; i++) {
      String option = null;
      com.brivavel.analytics.model.dim.Dimension dim = dims[i];
      if (gui) {
        option = (String) generatorMenus[i].getSelectedItem();
      } else {
        option = selectedDimVG[i];
      }
      vgs[i] = ValueGeneratorFactory.canonicalVG(r, dim, option);
      
      // The constructor always sets `maxStringLength`, so in practice the null check only guards
      // later assignments.
      if (maxStringLength != null && 
         (dim instanceof StringDim || dim instanceof PathDim)) { // problems for PathDim!!!
        // HACK -- truncate string length
    	ValueGenerator<String> vg = (ValueGenerator<String>) vgs[i];
    	if (vg == null) {
    	  throw new IllegalArgumentException("Null value generator for dimension " + dim.name);
    	}
        vgs[i] = ValueGeneratorFactory.truncate(vg, maxStringLength);
      }

      sb.append(option);
      if (i < dims.length - 1) {
        sb.append(", ");
      }
    }

    logger.info(sb.toString());
    eventGenerator = ValueGeneratorFactory.mux(vgs);
    eventGenerator.setLimit(Integer.MAX_VALUE);
  }

  /**
   * Applies choices by position up to the shorter of the two lengths. For example, with three dims
   * and two specs, the third dimension keeps its previous choice. It then rebuilds the event
   * generator.
   */
  private void setVGChoices(String[] s) {
	if (s == null) {
	  return;
	}
    if (s.length != dims.length) {
      logger.warn("Value generator choices " + Arrays.toString(s)
          + " different in length to number of dimensions (" + dims.length + ")");
    }
    int n = Math.min(s.length, dims.length);
    for (int i = 0; i < n; i++) {
      if (gui) {
        int index = indexOfString(generatorOptions[i], s[i]);
        // A spec not among the options is added to its menu, so the gui uses it as headless does.
        if (index < 0) {
          generatorMenus[i].addItem(s[i]);
          index = generatorMenus[i].getItemCount() - 1;
        }
        generatorMenus[i].setSelectedIndex(index);
      }
      selectedDimVG[i] = s[i];
    }
    setValueGenerator();
  }

  public void show() {
    if (!this.gui)
      return;
    frame.setVisible(true);
  }

  public void shutdownConnectionManager() {
    HttpHelper.shutdownConnectionManager();
  }

  /**
   * Requires a table, and does nothing if already running. Each start resets the failure, the
   * event count and the graph data, so the graph restarts from empty. Every worker gets its own
   * copy of the properties, tagged with its index as `id`.
   */
  public synchronized void start() {
    if (this.tableName == null) {
      throw new ServerException("Cannot start load generator with null table");
    }
    if (this.running.get() == true) {
      // Already running -- do nothing
      return;
    }
    logger.info("start");
    synchronized (this) {
      runFailedException = null;
    }
    totalEventCount.set(0);
    synchronized (eventRateDataLock) {
      eventRateData = null;
    }
    eventGenerator.setLimit(Integer.MAX_VALUE);
    setRunning(true);

    if (report) {
      reportThread = makeReportThread();
      reportThread.start();
    }
    runThreads = new Thread[numThreads];
    int i = 0;
    try {
      for (i = 0; i < numThreads; i++) {
        AProperties props = this.props.copy();
        props.setInt("id", i);
        runThreads[i] = new Thread(new LoadGeneratorThread(props, this));
        runThreads[i].setName("put-event-" + i);
        runThreads[i].start();
      }
    } catch (IOException exn) {
      // An `IOException` while creating a worker records the failure and clears `running`. Workers
      // already started stay in `runThreads`.
      logger.error("Unable to start: " + exn.getMessage());
      exn.printStackTrace();
      this.runFailedException = exn;
      this.running.set(false);
    }
  }

  /**
   * Only acts while running. It joins every worker and the reporter except the calling thread, so
   * a worker or reporter that calls `stop` does not wait on itself. An interrupt during the joins
   * destroys the `ServiceManager`.
   */
  public final void stop() {
    Thread myThread = Thread.currentThread();
    logger.info("stop called, thread = " + myThread);
    if (this.isRunning()) {
      setRunning(false);
      try {
        if (runThreads != null) {
          for (int i = 0; i < runThreads.length; i++) {
            if (myThread != runThreads[i]) {
              logger.info("join runThread[" + i + "] = " + runThreads[i]);
              runThreads[i].join();
            }
          }
        }
        // The report thread only exists when reporting is enabled
        if (reportThread != null && myThread != reportThread) {
          logger.info("join reportThread = " + reportThread);
          reportThread.join();
        }
      } catch (InterruptedException e) {
        logger.error("Interrupted while trying to stop", e);
        ServiceManager.destroy();
      }
    }
  }

  @Override
  protected int threadFinished() {
    int n = super.threadFinished();
    synchronized (this) {
      if (runFailedException != null && gui) {
        JOptionPane.showMessageDialog(frame, "Execution failed: "
            + runFailedException.getMessage(), "Event submission error",
            JOptionPane.ERROR_MESSAGE);
      }
    }
    if (n == 0 && !gui) {
      if (runFailedException != null) {
        logger.error("Execution failed", runFailedException);
      }
      logger.warn("Shutting down connections");
      shutdownConnectionManager();
      logger.warn("Succeeded? " + (runFailedException == null));
      System.exit(runFailedException == null ? 0 : 1);
    }
    return n;
  }

  @Override
  protected void updateRates() {
    super.updateRates();
    Pair<Long, Integer> datum = new Pair<Long, Integer>(time, (int) (currentEvents - startEvents));
    synchronized (eventRateDataLock) {
      if (eventRateData == null) {
        eventRateData = new ArrayList<Pair<Long, Integer>>();
      }
      eventRateData.add(datum);
    }

    if (timeSecs > 10.0) { // Only bother checking after 10 seconds
      // Average over the whole run; for example, 5000 events in 20 s gives 250 per second, which
      // fails when `assertMinEventRate` is 300.
      double totalAvgEventRate = (currentEvents / timeSecs);
      if (totalAvgEventRate < assertMinEventRate) {
        throw new ServerException("Failed min rate check: time = " + timeSecs
            + ", events = " + currentEvents + " ==> rate = " + totalAvgEventRate
            + " < " + assertMinEventRate);
      }
    }

    if (autoRandom) {
      // Randomises once more than ten seconds have passed since the last time. For example, a gap
      // of 10500 ms gives 10.5 > 10, so it fires.
      if ((((float) (time - lastRandomTime)) / 1000.0f) > 10) {
        randomise();
      }
    }

  }

}
