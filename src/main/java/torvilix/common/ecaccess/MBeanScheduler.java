/*
 * Runs the abstract nextStep again and again on a daemon thread and exposes the scheduler to JMX.
 * start calls initialize on the caller's thread and then starts the thread. run loops only while
 * _thread still refers to the running thread; stop clears that field and interrupts the thread, so
 * an older thread leaves the loop at its next check. Each step's start time is kept for the Jammed
 * attribute. getDynamicMBean wraps getMBeanInfo, getAttribute and invoke as a read-only
 * DynamicMBean.
 */
package torvilix.common.ecaccess;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A managed scheduler: a thread that calls nextStep, then waits the delay, while it runs. A step
 * that lasts longer than the jammed timeout is reported. A stopped thread ends, even when the
 * scheduler is started again before it has seen the stop.
 */
public abstract class MBeanScheduler implements Runnable {
  private static final Logger _log = LogManager.getLogger(MBeanScheduler.class);
  private final String _name;
  /**
   * Pause in ms after each step, 5000 by default. It is read at each sleep, so setDelay takes
   * effect from the next pause.
   */
  private long _delay = 5000;
  /**
   * 300000 ms, that is five minutes, by default. A step running longer than this makes Jammed read
   * true.
   */
  private long _jammedTimeout = 300000;
  private volatile boolean _running = false;
  /**
   * Volatile because the JMX thread reads it while the scheduler thread writes it; -1 means no
   * step is running.
   */
  private volatile long _stepStart = -1;
  /**
   * Tells the loop which thread owns it: once a thread no longer matches this field, it exits
   * after its current step and pause.
   */
  private volatile Thread _thread = null;

  public MBeanScheduler(String name) {
    _name = name;
  }

  public abstract int nextStep();

  public abstract void initialize();

  public abstract String getActivity();

  public void setDelay(long delay) {
    _delay = delay;
  }

  public void setJammedTimeout(long jammedTimeout) {
    _jammedTimeout = jammedTimeout;
  }

  public boolean isRunning() {
    return _running;
  }

  /**
   * The !_running check means repeated starts create no second thread and do not call initialize
   * again until stop has been called.
   */
  public synchronized void start() {
    if (!_running) {
      _running = true;
      initialize();
      _thread = new Thread(this, _name);
      _thread.setDaemon(true);
      _thread.start();
    }
  }

  public synchronized void stop() {
    _running = false;
    if (_thread != null) {
      // The interrupt cuts a pending sleep short, so the old thread reaches its loop check at once
      // instead of waiting out the delay.
      _thread.interrupt();
      _thread = null;
    }
  }

  @Override
  public void run() {
    while (_thread == Thread.currentThread()) {
      _stepStart = System.currentTimeMillis();
      try {
        // The int nextStep returns is ignored. Any Throwable is logged, so a failing step does not
        // end the loop.
        nextStep();
      } catch (Throwable t) {
        _log.warn(_name + " step failed", t);
      }
      // Reset before the sleep, so a long delay is never reported as jammed.
      _stepStart = -1;
      try {
        Thread.sleep(_delay);
      } catch (InterruptedException e) {
        _log.debug(_name + " interrupted");
      }
    }
  }

  public MBeanInfo getMBeanInfo() {
    return new MBeanInfo(getClass().getName(), _name, new MBeanAttributeInfo[] {
        new MBeanAttributeInfo("Running", "boolean", "Running: the scheduler is started.", true, false, true),
        new MBeanAttributeInfo("Jammed", "boolean", "Jammed: the current step lasts too long.", true, false, true),
        new MBeanAttributeInfo("Activity", "java.lang.String", "Activity: what the scheduler last did.", true, false, false) },
        null, new MBeanOperationInfo[] {
            new MBeanOperationInfo("start", "start(): start the scheduler.", new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("stop", "stop(): stop the scheduler.", new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION) },
        null);
  }

  public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException {
    if ("Running".equals(attributeName)) {
      return isRunning();
    }
    if ("Jammed".equals(attributeName)) {
      // the current step has lasted longer than the jammed timeout
      final long start = _stepStart;
      // Example: with the timeout 300000 and a step begun at 1000, a read at 301001 gives 300001 >
      // 300000, so jammed. The start > 0 test treats -1, no step running, as not jammed.
      final boolean jammed = start > 0 && System.currentTimeMillis() - start > _jammedTimeout;
      if (jammed) {
        // Each read while jammed logs another warning, so a monitor polling this attribute logs
        // once per poll.
        _log.warn(_name + " is jammed");
      }
      return jammed;
    }
    if ("Activity".equals(attributeName)) {
      return getActivity();
    }
    throw new AttributeNotFoundException(attributeName);
  }

  /**
   * params and signature are ignored, since both operations take no arguments.
   */
  public Object invoke(String operationName, Object[] params, String[] signature) throws NoSuchMethodException, MBeanException {
    if ("start".equals(operationName)) {
      start();
      return null;
    }
    if ("stop".equals(operationName)) {
      stop();
      return null;
    }
    throw new NoSuchMethodException(operationName);
  }

  /**
   * The scheduler as the MBean server sees it.
   */
  public DynamicMBean getDynamicMBean() {
    return new DynamicMBean() {
      @Override
      public MBeanInfo getMBeanInfo() {
        return MBeanScheduler.this.getMBeanInfo();
      }

      @Override
      public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException {
        return MBeanScheduler.this.getAttribute(name);
      }

      @Override
      public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        try {
          return MBeanScheduler.this.invoke(operationName, params, signature);
        } catch (NoSuchMethodException e) {
          // The JMX interface lets invoke throw only MBeanException or ReflectionException, so the
          // unknown name is wrapped.
          throw new ReflectionException(e);
        }
      }

      @Override
      public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " is read-only");
      }

      @Override
      public AttributeList getAttributes(String[] names) {
        final AttributeList list = new AttributeList();
        // An unknown or failing name is skipped and logged at debug level, so the list returned
        // can be shorter than names.
        for (String name : names) {
          try {
            list.add(new Attribute(name, getAttribute(name)));
          } catch (Exception e) {
            _log.debug("Attribute " + name + " not read", e);
          }
        }
        return list;
      }

      @Override
      public AttributeList setAttributes(AttributeList attributes) {
        // An empty list tells the caller that no attribute was set, which fits the read-only
        // attributes.
        return new AttributeList();
      }
    };
  }
}
