package com.brivafen.countdowntoanything

import android.app.Application
import androidx.work.Configuration
import com.brivafen.countdowntoanything.notifications.NotificationPeriodicWorker
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.pelbetia.WidgetUpdatePackage

/**
 * Created by Android from the manifest. Its React Native host hands these packages' modules to the
 * JavaScript, and it is WorkManager's configuration provider, as no manifest merger starts
 * WorkManager here.
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {
  private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport() = false

    override fun getPackages(): List<ReactPackage> =
      listOf(MainReactPackage(), MyAppPackage(), WidgetUpdatePackage())

    override fun getJSMainModuleName() = "index"
  }

  override fun getReactNativeHost() = mReactNativeHost

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, false)
    NotificationPeriodicWorker.schedulePeriodicWork(this)
  }
}
