/*
 * Sets up process-wide services when the app starts: the messenger integration, the default font,
 * and a Realm database with schema migration, then runs stamp extraction. The three shared
 * services are lazy properties, created once on first access and reachable from any context
 * through this application object. onCreate forces fbMessengerManager immediately, while the
 * version checker and connectivity observer wait until something reads them.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.ConnectivityObserver
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.app_version_checker.AppVersionChecker
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.vendors.FacebookMessengerManager
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.vendors.autoEncrypt
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.DBManager
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.DBMigration
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.utils.StampExtractor
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class FBStampApplication : Application() {

    val fbMessengerManager: FacebookMessengerManager by lazy {
        FacebookMessengerManager()
    }

    val appVersionChecker: AppVersionChecker by lazy {
        val configUri = resources.getString(R.string.app_update_config_uri)
        AppVersionChecker(configUri)
    }

    val connectivityObserver: ConnectivityObserver by lazy {
        ConnectivityObserver()
    }

    /**
     * Setup order matters here: setupDatabase installs the default Realm configuration before
     * StampExtractor.extract runs.
     */
    override fun onCreate() {
        super.onCreate()
        setupFacebookMessenger()
        setupCalligraphy()
        setupDatabase()
        StampExtractor.extract(this)
    }

    private fun setupFacebookMessenger() {
        fbMessengerManager.initialize(
            this,
            resources.getInteger(R.integer.facebook_protocol_version)
        )
    }

    private fun setupCalligraphy() {
        val calligraphyConfig =
            CalligraphyConfig.Builder()
                .setDefaultFontPath(resources.getString(R.string.font_GenShinGothic_Medium))
                .setFontAttrId(R.attr.fontPath)
                .build()
        CalligraphyConfig.initDefault(calligraphyConfig)
    }

    private fun setupDatabase() {
        // Realm compares this schema version with the stored one and runs DBMigration when it
        // differs. The value comes from an integer resource, so it must be raised whenever the
        // models change.
        val realmConfig = RealmConfiguration.Builder(this)
            .schemaVersion(resources.getInteger(R.integer.realm_schema_version).toLong())
            .migration(DBMigration())
            .autoEncrypt(this)
            .build()

        // Installed before DBManager runs so that default Realm instances opened afterwards use
        // this configuration.
        Realm.setDefaultConfiguration(realmConfig)

        DBManager(this).updateMasterDataIfNeeded()
    }
}
