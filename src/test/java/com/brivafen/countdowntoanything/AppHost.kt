package com.brivafen.countdowntoanything

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import com.garlanex.SharedStorageModule
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the React Native host's part for the tests and the example: it takes the packages that
 * MainApplication hands to its host, creates their modules, and calls them from a module thread
 * with a promise, as the JavaScript would.
 */
object AppHost {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

  /** The host's package list; React Native reads it through the protected getPackages. */
  @Suppress("UNCHECKED_CAST")
  fun packages(): List<ReactPackage> {
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    getPackages.isAccessible = true
    return getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
  }

  /**
   * The project's own modules by JS name. MainReactPackage's need React Native's TurboModule
   * runtime, which only a device has.
   */
  fun modules(context: ReactApplicationContext = ReactApplicationContext(app)): Map<String, NativeModule> =
    packages().filter { it !is MainReactPackage }
      .flatMap { it.createNativeModules(context) }
      .associateBy { it.name }

  inline fun <reified T : NativeModule> module(name: String, context: ReactApplicationContext = ReactApplicationContext(app)): T =
    modules(context)[name] as T

  class Rejection(val code: String?, message: String?) : Exception(message)

  /** A JavaScript promise: resolve completes it, reject fails it with the code. */
  class JsPromise {
    val result = CompletableFuture<Any?>()
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      when (method.name) {
        "resolve" -> result.complete(args[0])
        "reject" -> result.completeExceptionally(Rejection(args[0] as? String, args.getOrNull(1) as? String))
      }
      null
    } as Promise

    fun await(): Any? = try {
      result.get(10, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  private val moduleThread = Executors.newSingleThreadExecutor()

  /** Runs work off the main thread, where Room allows it, and waits for its result. */
  fun <T> onModuleThread(work: () -> T): T = try {
    moduleThread.submit(work).get(10, TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    throw e.cause!!
  }

  /** Runs a module call on the module thread and waits for what its promise resolves. */
  fun call(method: (Promise) -> Unit): Any? {
    val jsPromise = JsPromise()
    onModuleThread { method(jsPromise.promise) }
    return jsPromise.await()
  }

  /** Delivers what the main looper holds until the condition holds, for work on other threads. */
  fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  /** The words that a view tree shows: its visible text views, in order. */
  fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
  }

  /** Stores a value in RNSharedPrefs through the SharedStorage module, as the JavaScript does. */
  fun store(key: String, value: String) {
    val storage = module<SharedStorageModule>("SharedStorage")
    call { storage.setItem(key, value, JavaOnlyMap(), it) }
  }

  fun countdown(id: String, title: String, target: Long, extra: String = "") =
    """{"id":"$id","title":"$title","target":[$target],"icon":"airplane","color":"#3366CC"$extra}"""

  fun storeCountdowns(vararg countdowns: String) = store("data", """{"countdowns":[${countdowns.joinToString(",")}]}""")

  fun storePremium() = store("premium", """{"enabled":true}""")

  val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

  /** Places a widget of the app's provider, as a launcher does; the provider draws it. */
  fun placeWidget(): Int = widgets.createWidget(CountdownWidget::class.java, R.layout.countdown_widget)

  /** Places a widget that shows the countdown, as its configure screen leaves it, and redraws it. */
  fun placeWidgetFor(countdownId: String): Int {
    val widgetId = placeWidget()
    saveWidgetConfig(app, widgetId, CtaWidgetConfig(countdownId, "solid", true, true))
    redraw(widgetId)
    return widgetId
  }

  fun widgetTexts(widgetId: Int) = shownTexts(widgets.getViewFor(widgetId))

  /** Asks the provider to redraw, as the system does, and delivers the broadcast. */
  fun redraw(vararg widgetIds: Int) {
    app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, CountdownWidget::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
    )
    shadowOf(Looper.getMainLooper()).idle()
  }
}
