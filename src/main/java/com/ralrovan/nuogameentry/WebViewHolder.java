/*
 * Wraps one WebView inside a FrameLayout so that other threads can drive it. Each command is
 * packed into a Runnable and posted to the main looper, where all view calls happen. The WebView
 * itself is created the same way from the constructor, so tasks posted later through the same
 * looper run after it. The WebViewClient copies url, title, loading and history flags into fields
 * under a ReentrantLock, and the getters return those copies under the same lock without touching
 * the WebView. A task that finds webView null, after destroy or a failed creation, does nothing.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

class WebViewHolder {

  private Activity activity = null;
  private WebView webView = null;
  private int id = -1;
  private String url;
  private String title;
  private boolean loading;
  private boolean canGoForward;
  private boolean canGoBack;
  /**
   * Shared between caller threads and main-thread callbacks. It guards webView and the copied page
   * state.
   */
  private ReentrantLock lock = null;

  /**
   * Starts at -1 and is read with incrementAndGet, so the first holder gets id 0 and the next 1.
   * Ids are unique across threads within the process.
   */
  private static AtomicInteger nextId = new AtomicInteger(-1);

  public WebViewHolder(Activity activity, FrameLayout frameLayout) {
    this.activity = activity;
    lock = new ReentrantLock();
    id = nextId.incrementAndGet();
    class InitWebViewTask implements Runnable {
      InitWebViewTask(FrameLayout layout) {
        this.layout = layout;
      }

      FrameLayout layout;

      @Override
      public void run() {
        createWebView(layout);
      }
    }
    InitWebViewTask task = new InitWebViewTask(frameLayout);
    // The constructor returns before the WebView exists, because creation waits in the main
    // looper's queue.
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  private WebViewClient createWebViewClient() {
    return new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // History flags and title refresh only when a page finishes, so during a load the state
        // getters still report the previous page.
        lock.lock();
        WebViewHolder.this.title = view.getTitle();
        WebViewHolder.this.canGoForward = view.canGoForward();
        WebViewHolder.this.canGoBack = view.canGoBack();
        WebViewHolder.this.loading = false;
        lock.unlock();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        lock.lock();
        // The url is recorded when loading starts, so getUrl reports a page still in progress
        // while getTitle still gives the old title.
        WebViewHolder.this.url = url;
        WebViewHolder.this.loading = true;
        lock.unlock();
      }
    };
  }

  /**
   * Read without the lock, because id is only assigned once, in the constructor.
   */
  public int getId() {
    return id;
  }

  /**
   * Returns null until the first page finishes loading.
   */
  public String getTitle() {
    String retValue;

    lock.lock();
    retValue = title;
    lock.unlock();

    return retValue;
  }

  public String getUrl() {
    String retValue;

    lock.lock();
    retValue = url;
    lock.unlock();

    return retValue;
  }

  public void goBack() {
    class GoBackTask implements Runnable {
      @Override
      public void run() {
        lock.lock();
        // A navigation posted after destroy, or after creation failed, is dropped.
        if (webView == null) {
          lock.unlock();
          return;
        }
        WebViewHolder.this.webView.goBack();
        lock.unlock();
      }
    }

    Runnable task = new GoBackTask();
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public void goForward() {
    class GoForwardTask implements Runnable {
      @Override
      public void run() {
        lock.lock();
        if (webView == null) {
          lock.unlock();
          return;
        }
        WebViewHolder.this.webView.goForward();
        lock.unlock();
      }
    }

    Runnable task = new GoForwardTask();
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  /**
   * Stays false until the first onPageStarted.
   */
  public boolean isLoading() {
    boolean retValue;

    lock.lock();
    retValue = loading;
    lock.unlock();

    return retValue;
  }

  public void reload() {
    class ReloadTask implements Runnable {
      @Override
      public void run() {
        lock.lock();
        if (webView == null) {
          lock.unlock();
          return;
        }

        webView.reload();
        lock.unlock();
      }
    }

    Runnable task = new ReloadTask();
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public void stopLoading() {
    class StopLoadingTask implements Runnable {
      @Override
      public void run() {
        lock.lock();
        if (webView == null) {
          lock.unlock();
          return;
        }

        webView.stopLoading();
        lock.unlock();
      }
    }

    Runnable task = new StopLoadingTask();
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public void destroy(FrameLayout frameLayout) {
    class DestroyWebViewTask implements Runnable {
      DestroyWebViewTask(FrameLayout layout) {
        this.layout = layout;
      }

      FrameLayout layout;

      @Override
      public void run() {
        lock.lock();
        if (webView == null) {
          lock.unlock();
          return;
        }
        // The view is detached before it is destroyed. Setting webView to null last makes any task
        // queued behind this one skip.
        layout.removeView(webView);
        webView.freeMemory();
        webView.destroy();
        webView = null;
        lock.unlock();
      }
    }
    Runnable task = new DestroyWebViewTask(frameLayout);
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public void createWebView(FrameLayout frameLayout) {
    lock.lock();
    try {
      // Built from the application context rather than the activity passed to the constructor.
      webView = new WebView(NuoHelpers.getApplicationContext());
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);

      // Starts at 0x0, so nothing is visible until setSize supplies real dimensions.
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
      webView.setLayoutParams(layoutParams);

      webView.setWebViewClient(createWebViewClient());
      frameLayout.addView(webView);
    } catch (RuntimeException ex) {
      // WebView creation failures are ignored.
    }
    // The unlock sits after the catch, so a RuntimeException during creation still releases the
    // lock.
    lock.unlock();
  }

  public boolean canGoForwardState() {
    boolean retValue;

    lock.lock();
    retValue =  canGoForward;
    lock.unlock();

    return retValue;
  }

  public void setTranslation(int x, int y) {
    class TranslateTask implements Runnable {
      TranslateTask(int x, int y) {
        this.x = x;
        this.y = y;
      }

      private int x;
      private int y;

      @Override
      public void run() {
        lock.lock();
        if (webView == null) {
          lock.unlock();
          return;
        }

        // Callers pass positions in content-scaled units. With a content scale of 2.0, x = 200
        // moves the view 100 pixels.
        float scaleFactor = 1.0f / NuoApplicationJNI.getContentScale();
        webView.setTranslationX(x * scaleFactor);
        webView.setTranslationY(y * scaleFactor);
        lock.unlock();
      }
    }

    Runnable task = new TranslateTask(x, y);
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public void loadUrl(String url) {
    class LoadUrlTask implements Runnable {
      LoadUrlTask(String url) {
        this.url = url;
      }

      /**
       * This field shadows the holder's url field. The holder's own url changes only in
       * onPageStarted.
       */
      private String url;

      @Override
      public void run() {
        lock.lock();
        if (webView != null) {
          webView.loadUrl(url);
        }
        lock.unlock();
      }
    }

    Runnable task = new LoadUrlTask(url);
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public boolean canGoBackState() {
    boolean retValue;

    lock.lock();
    retValue = canGoBack;
    lock.unlock();

    return retValue;
  }

  public void setSize(int width, int height) {
    class ResizeTask implements Runnable {
      ResizeTask(int width, int height) {
        this.width = width;
        this.height = height;
      }

      private int width;
      private int height;

      @Override
      public void run() {
        lock.lock();
        if (webView == null) {
          lock.unlock();
          return;
        }

        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        if (layoutParams == null) {
          return;
        }
        float scaleFactor = 1.0f / NuoApplicationJNI.getContentScale();
        // The cast truncates. For example, width 301 at scale 2.0 gives 150.5, which becomes 150.
        layoutParams.width = (int)(width * scaleFactor);
        layoutParams.height = (int)(height * scaleFactor);
        webView.setLayoutParams(layoutParams);
        lock.unlock();
      }
    }

    Runnable task = new ResizeTask(width, height);
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public void setAlpha(float alpha) {
    class SetAlphaTask implements Runnable {
      SetAlphaTask(float alpha) {
        this.alpha = alpha;
      }

      final float alpha;

      @Override
      public void run() {
        lock.lock();

        if (webView == null) {
          lock.unlock();
          return;
        }

        webView.setAlpha(alpha);
        lock.unlock();
      }
    }

    Runnable task = new SetAlphaTask(alpha);
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public void setVisible(boolean visible) {
    class SetVisibilityTask implements Runnable {
      SetVisibilityTask(boolean visible) {
        this.visible = visible;
      }

      final boolean visible;

      @Override
      public void run() {
        lock.lock();

        if (webView == null) {
          lock.unlock();
          return;
        }

        // INVISIBLE hides the view but keeps its layout space, unlike GONE.
        if (visible) {
          webView.setVisibility(ViewGroup.VISIBLE);
        } else {
          webView.setVisibility(ViewGroup.INVISIBLE);
        }
        lock.unlock();
      }
    }

    Runnable task = new SetVisibilityTask(visible);
    Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
    handler.post(task);
  }

  public int[] getRect() {
    // Not implemented; always returns null.
    return null;
  }
}
