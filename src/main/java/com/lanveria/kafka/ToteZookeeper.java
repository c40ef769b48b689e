/*
 * Runs a standalone ZooKeeper server inside the current JVM on port 2181, storing its transaction
 * log and snapshots under DEFAULT_LOG_DIR. build wipes that directory. openZoo starts the server
 * and blocks until it answers "stat". doWait watches the thread that joins the connection factory,
 * and closeZoo stops the server and then the factory. doWait and closeZoo use fields that only
 * openZoo sets, so openZoo must run first.
 */
package com.lanveria.kafka;

import com.lanveria.utils.files.delete.Delete;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.persistence.FileTxnSnapLog;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for building a zookeeper instance with a directory root that can then be opened and closed.
 * Starts an embedded ZooKeeper server on DEFAULT_PORT with its files under DEFAULT_LOG_DIR.
 */
public class ToteZookeeper extends ZooKeeperServerMain {
  /**
   * Instance logger; the static build method also uses it through the new object.
   */
  private final Logger LOG = LoggerFactory.getLogger(this.getClass());


  /**
   * Set by openZoo and shut down by closeZoo.
   */
  ZooKeeperServer zooKeeperServer;

  NIOServerCnxnFactory connectionFactory;

  public static final String DEFAULT_PORT = "2181";
  public static final String DEFAULT_LOG_DIR = "/temp/embedded/zoo";


  /**
   * builds properties for the server using the dir and port.
   *
   * @param dataDir  data directory
   * @param clientPort client connection port
   * @return server properties
   */
  private Properties createProperties(String dataDir, String clientPort) {
    Properties properties = new Properties();
    properties.put("dataDir", dataDir);
    properties.put("clientPort", clientPort);
    properties.put("maxClientCnxns", "0");
    return properties;
  }


  /**
   * builds zookeeper in the DEFAULT directory. Note that this will delete the files each time!
   */
  public static ToteZookeeper build() {
    ToteZookeeper zookeeper = new ToteZookeeper();
    try {
      zookeeper.LOG.info("building zookeeper: " + ToteZookeeper.DEFAULT_LOG_DIR);
      // Clearing the directory means every build starts with no stored data; a failed delete is
      // only logged and the object is still returned.
      new Delete().file(DEFAULT_LOG_DIR);
      zookeeper.LOG.debug("deleted.");
    } catch (Exception e) {
      zookeeper.LOG.error("error building zookeeper: " + e);
    }

    return zookeeper;
  }

  /**
   * Thread that stays blocked in connectionFactory.join() while the server serves; doWait reads
   * its state.
   */
  private Thread zooEntrance;



  @Override
  protected void initializeAndRun(String[] args) throws QuorumPeerConfig.ConfigException, IOException {
    super.initializeAndRun(args);
  }



  public void openZoo() {
    File dir = new File(ToteZookeeper.DEFAULT_LOG_DIR).getAbsoluteFile();

    zooKeeperServer = new ZooKeeperServer();
    try {
      // One directory holds both the transaction log and the snapshots.
      FileTxnSnapLog ftxn = new FileTxnSnapLog(dir, dir);
      zooKeeperServer.setTxnLogFactory(ftxn);
      zooKeeperServer.setTickTime(3000);
      // With a 3000 ms tick, the -1 values make ZooKeeper use its defaults of two and twenty
      // ticks, so sessions last 6 s to 60 s.
      zooKeeperServer.setMinSessionTimeout(-1);
      zooKeeperServer.setMaxSessionTimeout(-1);


      connectionFactory = new NIOServerCnxnFactory();
      connectionFactory.setMaxClientCnxnsPerHost(0);
      // An InetSocketAddress with only a port binds every local interface, and the second argument
      // 0 leaves connections per host unlimited.
      connectionFactory.configure(new InetSocketAddress(Integer.parseInt(ToteZookeeper.DEFAULT_PORT)), 0);
      connectionFactory.startup(zooKeeperServer);
      // Waits on the zoo while it serves, as ZooKeeper's own server main does; ends when the
      // connection factory shuts down.
      zooEntrance = new Thread() {
        public void run() {
          try {
            connectionFactory.join();
          } catch (InterruptedException e) {
            LOG.debug("left the zoo.", e);
          }
        }
      };
      zooEntrance.start();
      System.out.println("zk state: " + zooKeeperServer.getState());
      if (zooKeeperServer.isRunning()) {
        System.out.println("\tstill running");
      }
      // Blocks until the server answers, with no upper limit on the wait.
      started();

    } catch (IOException e) {
      // Checked I/O failures and any other exception are logged and rethrown wrapped in
      // IllegalStateException; Errors are logged and rethrown as they are.
      LOG.error("ZooKeeper Failed", e);
      throw new IllegalStateException("ZooKeeper failed", e);
    } catch (Exception ie) {
      LOG.debug("shutting down zookeeper", ie);
      throw new IllegalStateException("ZooKeeper failed", ie);
    } catch (Error e) {
      LOG.error("error stopping zooKeeper: " + e);
      throw e;
    }
    System.out.println("zoo opened");

  }


  /**
   * Each pass opens a new connection and sends "stat". A refused connection is printed and leaves
   * result null. The 500 ms sleep runs even after success, and the method only ever returns true.
   */
  protected boolean started() {
    boolean started = false;
    while (!started) {

      String result = null;
      try {
        result = send4LetterWord("localhost", Integer.parseInt(ToteZookeeper.DEFAULT_PORT), "stat");
      } catch (IOException e) {
        e.printStackTrace();
      }
      System.out.println("stats: " + result);
      if (result != null && result.startsWith("Zookeeper version:")) {
        started = true;
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        System.out.println("problem sleeping while waiting for zookeeper to start.");
      }
    }
    return started;

  }

  /**
   * A connect failure throws IOException straight to the caller. Otherwise the whole reply is read
   * line by line, each line ending in "\n", until the server closes the connection.
   */
  public static String send4LetterWord(String host, int port, String cmd)
      throws IOException {
    Socket sock = new Socket(host, port);
    BufferedReader reader = null;
    try {
      OutputStream outstream = sock.getOutputStream();
      outstream.write(cmd.getBytes());
      outstream.flush();
      // close the output stream before reading
      sock.shutdownOutput();

      reader = new BufferedReader(
          new InputStreamReader(sock.getInputStream()));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
      return sb.toString();
    } finally {
      sock.close();
      if (reader != null) {
        reader.close();
      }
    }
  }


  /**
   * cnt starts at -1 so the loop always runs once. After that it stops when the join thread is
   * WAITING or after waitInSeconds*2 more passes. For example, with waitInSeconds 5 there is one
   * forced pass plus at most ten more, about 5.5 s of sleeping.
   */
  public void doWait(int waitInSeconds) {
    int cnt = -1;
    LOG.debug("waiting on the zoo.");
    while (cnt < 0 || (zooEntrance.getState() != Thread.State.WAITING && cnt < waitInSeconds * 2)) {
      cnt++;
      LOG.debug("zoo: " + zooEntrance.getState().name());
      try {
        Thread.sleep(500);
      } catch (Exception e) {
        LOG.error("Problem sleeping while waiting.", e);
      }
    }
  }

  @Override
  protected void shutdown() {
    super.shutdown();
  }

  public void closeZoo() {
    LOG.info("closing the zoo!");
    // The server is shut down before its connection factory, and nulling zooEntrance means doWait
    // needs a fresh openZoo afterwards.
    zooKeeperServer.shutdown();
    connectionFactory.shutdown();
    zooEntrance = null;
    System.out.println("zoo is now closed.");
  }
}
