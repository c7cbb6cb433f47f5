package com.welneria.framework.ui;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LookAndFeelRefresher {

  public interface LookAndFeelListener<T> {
    void lookAndFeelChanged(T target);
  }

  public static class ListenerList {
    private List<LookAndFeelListener<?>> listeners;

    public ListenerList(LookAndFeelListener<?> listener) {
      this.listeners = Collections.singletonList(listener);
    }

    public void addListener(LookAndFeelListener<?> listener) {
      if (!(this.listeners instanceof ArrayList)) {
        this.listeners = new ArrayList<LookAndFeelListener<?>>(listeners);
      }
      listeners.add(listener);
    }
  }

  private static WeakHashMap<Object, ListenerList> listenersByTarget =
      new WeakHashMap<Object, ListenerList>();
  private static List<Runnable> pendingTasks = new ArrayList<Runnable>();
  private static WeakHashMap<Window, Object> windows =
      new WeakHashMap<Window, Object>();

  private static boolean updating = false;

  static {
    UIManager.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("lookAndFeel")
            && !updating) {
          updateAll();
        }
      }
    });
  }

  public static void beginUpdate() {
    updating = true;
  }

  public static void updateAll() {
    pendingTasks.forEach(Runnable::run);

    updating = false;

    for (Window w : windows.keySet()) {
      if (w != null) {
        try {
          SwingUtilities.updateComponentTreeUI(w);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    for (Map.Entry<Object, ListenerList> entry :
        new ArrayList<>(listenersByTarget.entrySet())) {
      if (entry != null) {
        Object target = entry.getKey();
        ListenerList listenerList = entry.getValue();

        if (listenerList != null) {
          for (LookAndFeelListener<?> listener : listenerList.listeners) {
            notifyListener(target, listener);
          }
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void notifyListener(Object target, LookAndFeelListener<?> listener) {
    try {
      ((LookAndFeelListener<Object>)listener).lookAndFeelChanged(target);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static <T> void register(T target, LookAndFeelListener<T> listener) {
    ListenerList entry = listenersByTarget.get(target);
    if (entry != null) {
      entry.addListener(listener);
    } else {
      listenersByTarget.put(target, new ListenerList(listener));
    }
  }

  public static <T> void registerAndNotify(T target, LookAndFeelListener<T> listener) {
    notifyListener(target, listener);
    register(target, listener);
  }

  public static void registerComponent(JComponent target) {
    register(target, SwingUtilities::updateComponentTreeUI);
  }

  public static void registerWindow(Window window) {
    windows.put(window, null);
  }

  public static void addRefreshTask(Runnable r) { pendingTasks.add(r); }
}
