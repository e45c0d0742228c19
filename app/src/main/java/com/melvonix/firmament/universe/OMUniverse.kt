package com.melvonix.firmament.universe

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiClientProtocol
import com.melvonix.firmament.apiclient.UrlQueryItem
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.authentication.OMCurrentUserDecorator
import com.melvonix.firmament.authentication.OMCurrentUserProtocol
import com.melvonix.firmament.authentication.SessionManager
import com.melvonix.firmament.crud.OMFactory
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.installation.Installation
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.realtimeapi.OMRealtimeApiClient
import com.melvonix.firmament.setting.Setting
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.reflect.full.companionObjectInstance
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * OMUniverse is a singleton object that manages all runtime state within the Object Model framework. It handles memory
 * management and ownership of all object graphs during runtime. At any given time, the OMUniverse cache can contain any
 * number of object graphs. If there is a reference to an object anywhere in an object graph, then the object or one of
 * its entry points should be present in the OMUniverse cache. Entry points refer to objects that have their path
 * registered in OMUniverse, enabling offline persistence via a key-value store and sync operations via the remote
 * server. Once information about an object (entry point) is removed from OMUniverse, it is taken to mean that it is
 * no longer explicitly referenced anywhere, and will become available to the garbage collection system to be freed
 * from memory.
 */
class OMUniverse private constructor() {
    companion object {
        const val LOG_TAG = "Firmament.OMUniverse"

        // Constants
        const val ACTION_UNDER_MAINTENANCE =
            "com.melvonix.firmament.universe.OMUniverse.actions.underMaintenance"
        const val ACTION_APPLICATION_DISABLED =
            "com.melvonix.firmament.universe.OMUniverse.actions.applicationDisabled"
        const val ACTION_SESSION_BLACKLISTED =
            "com.melvonix.firmament.universe.OMUniverse.actions.sessionBlacklisted"
        /**
         * changeEnvironment can replace this value at runtime, so applicationKey always returns
         * the current key.
         */
        private var APPLICATION_KEY:String = ""

        // SHARED Singleton
        @Volatile
        private var SHARED: OMUniverse? = null

        /**
         * Begin the Firmament Object Model. This method must be called as early as possible, preferably in the
         * Application.onCreate() method.
         *
         * @param context (Context) The application context. Should be retrieved by calling Context.getApplicationContext().
         * @param applicationKey (String) The application key for this application.
         * @param environment (Environment) The environment to use at start.
         * @param anonymousUsersEnabled (Boolean) Whether anonymous users are created on the server. Default is true.
         * @param delegate (OMUniverseDelegate?) optional.
         */
        fun begin(context: Context, applicationKey: String, environment: Environment, anonymousUsersEnabled:Boolean = true, delegate: OMUniverseDelegate? = null) {
            // This must run before the first shared() call on the next line, or init throws
            // OMUniverseGenesisException.
            APPLICATION_KEY = applicationKey
            shared().context = context.applicationContext
            shared().delegate = delegate
            // Without a delegate no API client is set, and calls made through apiClient?. do
            // nothing.
            shared().apiClient = delegate?.apiClientForEnvironment(environment)
            shared().environment = environment
            shared().anonymousUsersEnabled = anonymousUsersEnabled
        }

        /**
         * The OMUniverse Singleton.
         */
        fun shared(): OMUniverse {
            // The first call builds the instance, and init throws if the key is still empty, so
            // begin must assign APPLICATION_KEY before anything calls shared(). The null check is
            // repeated inside the lock so that two threads racing here create only one instance.
            return SHARED ?: synchronized(this) {
                SHARED ?: OMUniverse().also { SHARED = it }
            }
        }
    }

    init {
        if (APPLICATION_KEY.isEmpty()) {
            throw OMUniverseGenesisException
        }
    }

    val applicationKey: String
        get() = APPLICATION_KEY
    lateinit var context: Context

    var delegate: OMUniverseDelegate? = null
        private set

    var apiClient: OMApiClientProtocol? = null
        private set

    val realtimeClient: OMRealtimeApiClient by lazy { OMRealtimeApiClient() }

    var installation: Installation? = null
        /**
         * When the id changes, the old installation is released from the cache and persistence,
         * and its stored id is removed. Assigning an object with the same id skips the release and
         * only re-persists. Assigning null clears everything.
         */
        private set(value) {
            if(field != null) {
                if(field!!.id != value?.id) {
                    field?.let { release(it, true) }
                    removeSecurePersisted(UniverseKey.INSTALLATION)
                }
            }
            value?.let {
                touch(it, true)
                securePersist(UniverseKey.INSTALLATION, it)
            }
            field = value
        }

    val networkConnectivitySubject = PublishSubject.create<OMUniverseEvent.InternetAvailabilityChanged>()

    var applicationDeprecateAt: Date? = null
        internal set

    var applicationRecoveryUrl: String? = null
        internal set

    internal var user: User? = null
        set(value) {
            if(field != null) {
                if(field!!.id != value?.id) {
                    field?.let { release(it, true) }
                    removeSecurePersisted(UniverseKey.CURRENT_USER)
                }
            }
            value?.let {
                touch(it, true)
                securePersist(UniverseKey.CURRENT_USER, it)
            }
            field = value
        }

    internal var session: Session? = null
        set(value) {
            if(field != null) {
                if(field!!.id != value?.id) {
                    field?.let { release(it, true) }
                    removeSecurePersisted(UniverseKey.SESSION)
                }
            }
            value?.let {
                touch(it, true)
                securePersist(UniverseKey.SESSION, it)
            }
            field = value
        }

    var environment = Environment.LOCAL_ONLY
        private set

    private val networkCallback: ConnectivityManager.NetworkCallback? by lazy {
        // Below Lollipop there is no callback, and monitorInternetCapability returns early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    Log.d(LOG_TAG, "*** onNetworkAvailable")

                    // This reconnects only when realtime events are subscribed, so an unused
                    // realtime client stays idle.
                    if (realtimeClient.subscribedEvents.isNotEmpty()) {
                        realtimeClient.reconnect()
                    }

                    networkConnectivitySubject.onNext(OMUniverseEvent.InternetAvailabilityChanged(true))
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    Log.d(LOG_TAG, "*** onNetworkLost")

                    networkConnectivitySubject.onNext(OMUniverseEvent.InternetAvailabilityChanged(false))
                }
            }
        } else {
            null
        }
    }
    private var anonymousUsersEnabled = true
    private var processLifecycleObserver: LifecycleObserver? = null

    /**
     * The current user that is authenticated with the service. The current user can be logged in or anonymous. This
     * property also includes any permissions and roles that the current user has. It can be used to show and hide
     * features locked behind permissions or roles.
     */
    val currentUser: OMCurrentUserProtocol?
        get() = if (this.user != null && this.session != null) {
            // A new decorator is built on every read. The value is null unless both user and
            // session are set.
            OMCurrentUserDecorator(this.user!!, this.session!!)
        } else {
            null
        }

    /**
     * The environment the application runs against. The delegate provides the API client for each environment.
     */
    enum class Environment {
        LOCAL_ONLY,
        DEVELOPMENT,
        TEST,
        STAGING,
        PRODUCTION
    }

    /**
     * keys used for securePersist function
     */
    enum class UniverseKey {
        APPLICATION_KEY,
        CURRENT_USER,
        SESSION,
        INSTALLATION
    }

    /**
     * Switch to a different environment.
     * Calling this method will result in redirect of API calls.
     * @param environment (Environment) the environment to change to.
     * @param applicationKey (String?) the application key to use from now on, or null to keep the current one.
     * @param completion Optional callback closure that is called with the error, or null when there are no errors.
     */
    fun changeEnvironment(environment: Environment, applicationKey: String?, completion: ((Exception?) -> Unit)?) {
        // An unchanged environment returns immediately, and a supplied applicationKey is then
        // ignored.
        if (environment == this.environment) {
            completion?.invoke(null)
            return
        }
        if (applicationKey != null) { APPLICATION_KEY = applicationKey }

        delegate?.let { apiClient = it.apiClientForEnvironment(environment) }
        this.environment = environment

        // Before restoring a new user session, remove the old installation in order to move the current user to a new
        // installation.
        if (installation != null) {
            installation = null
            session = null
            user = null

            restoreUserSession { error: Exception? ->
                completion?.invoke(error)
            }
        } else {
            completion?.invoke(null)
        }
    }

    /**
     * LruCache counts entries here, because sizeOf is not overridden. Since touch adds two keys
     * per object, 100000 entries hold about 50000 objects.
     */
    private var cache = LruCache<String, OMObject>(100000)
    private var rawCache = LruCache<UUID, String>(50000)

    private val persistenceStore: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences("OMUniversePersistence", Context.MODE_PRIVATE)
    }
    private val securePersistenceStore: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences("OMUniversePersistence.Secure", Context.MODE_PRIVATE)
    }

    /**
     * Merges objects into the cache and optionally save a reference to the cached object to [persistenceStore].
     * This method calls [touch] on each object.
     * @param objects (Array<out OMObject>) An array of objects to be merged into the cache.
     * @param persist (Boolean) should be true if this object is to be persisted.
     */
    fun touch(vararg objects: OMObject, persist: Boolean = false) {
        for (obj in objects) {
            touch(obj, persist)
        }
    }

    /**
     * Merges the object into the cache and optionally saves a reference the cached object to [persistenceStore].
     * @param obj (OMObject?) the object to be merged into the cache.
     * @param persist (Boolean) should be true if this object is to be persisted.
     */
    fun touch(obj: OMObject?, persist: Boolean = false) {
        if (obj != null) {
            cache.put(obj.id.toString(), obj)
            // The path comes from the object's Companion, looked up by field name.
            val path = (obj.javaClass.getDeclaredField("Companion").get(null) as OMObjectProtocol.UniverseSyncSupporting).path
            // Each object is stored under two keys, "<path>/<id>" and the bare id, so it uses two
            // LruCache entries.
            cache.put(path + "/${obj.id}", obj)

            if (persist) {
                // Save a reference to the object in the OMUniverse persistence store.
                persistObject(obj)
            }
        }
    }

    /**
     * Find the OMObject from shared instance of OMUniverse.
     * @param identifier (UUID?) identifier of the object.
     * @return OMObjectType the matching object.
     */
    inline fun <reified OMObjectType : OMObject> find(identifier: UUID?): OMObjectType? {
        return this.find(identifier, OMObjectType::class.java, false)
    }


    /**
     * Looks for the object in OMUniverse. The object cache is searched first, then the raw cache and finally the
     * persistence store. An object found in the raw cache is added to the cache. The linked references of the returned
     * object will need to be resolved separately or graphed in order to access its linked properties.
     * @param identifier (UUID?) identifier of the object.
     * @param fromRawCache (Boolean) If true, skip the object cache and start with the raw cache.
     * @return (OMObjectType?) the OMObject or null if not found.
     */
    fun <OMObjectType : OMObject> find(identifier: UUID?, expectedType: Class<OMObjectType>, fromRawCache: Boolean = false): OMObjectType? {
        if (identifier == null) {
            return null
        }

        var path = (expectedType.getDeclaredField("Companion").get(null) as OMObjectProtocol.UniverseSyncSupporting).path;
        if (path.isNotBlank()) {
            path += "/${identifier.toString()}"
        }

        // A cached object of another type is skipped rather than returned, and the lookup falls
        // through to the raw cache.
        if (!fromRawCache) {
            cache.get(path)
                ?.let { if (expectedType.isInstance(it)) return it as OMObjectType }
            cache.get(identifier.toString())
                ?.let { if (expectedType.isInstance(it)) return it as OMObjectType }
        }

        // Look through rawCache to see if we have its data
        rawCache.get(identifier)?.let {
            // A parse failure in the raw data returns null without trying the persistence store.
            // Failures that merely wrap a DeserializationException or JSONException count as parse
            // failures, and any other exception propagates.
            try {
                processRaw(it, expectedType)?.let { obj ->
                    shared().touch(obj)
                    return obj
                }
            } catch (e: DeserializationException) {
                return null
            } catch (t: Exception) {
                if (t.cause is DeserializationException || t.cause is JSONException) {
                    return null
                }
                throw t
            }
        }

        // Finally check against our persistence store.

        return restorePersistedObject(identifier, expectedType)
    }

    /**
     * Removes the object from the cache and optionally removes any persisted object from [persistenceStore].
     * @param obj (OMObject?) The object to be removed.
     * @param removePersistence (Boolean), if true, the persisted copy is removed as well.
     */
    fun release(obj: OMObject?, removePersistence: Boolean = false) {
        obj?.let {
            cache.remove(it.id.toString())
            // Kotlin reflection is used here, so an object without a UniverseSyncSupporting
            // companion only loses its id key and never throws.
            if (it::class.companionObjectInstance is OMObjectProtocol.UniverseSyncSupporting) {
                val pathString =
                    (it::class.companionObjectInstance as? OMObjectProtocol.UniverseSyncSupporting)?.path
                pathString?.let { path -> cache.remove("$path/${it.id}") }
            }
            if (removePersistence) {
                // Remove the object from the OMUniverse persistence store.
                removePersistedObject(it)
            }
        }
    }

    /**
     * Cache the serialized jsonObject of the object that has the uuid.
     * @param uuid (UUID) the identifier that uniquely identifies the object.
     * @param jsonObject (JSONObject) the jsonObject that  will be cached.
     */
    fun cacheRaw(uuid: UUID, jsonObject: JSONObject) {
        rawCache.put(uuid, jsonObject.toString())
        // New raw data evicts the cached object (under both its keys), so the next find re-parses
        // from the raw cache. Objects whose id is a key in either store are kept.
        if(securePersistenceStore.contains(uuid.toString()) || persistenceStore.contains(uuid.toString())){
            return
        } else {
            release(cache.get(uuid.toString()))
        }
    }

    /**
     * Release the cached raw data of the server object.
     * @param uuid (UUID) the identifier of the object.
     */
    fun releaseRaw(uuid: UUID) {
        rawCache.remove(uuid)
    }

    /**
     * Retrieve the json string of a resource object data.
     * @param uuid (UUID?) the identifier of the resource object.
     * @return (String?) the raw data in json format.
     */
    internal fun rawData(uuid: UUID?): String? {
        if (uuid != null) {
            return rawCache.get(uuid)
        }
        return null
    }

    /**
     * Deserializes the JSON string.
     * @param rawJson (String) the json string to be deserialized.
     * @return (OMObjectType?) the object to be returned.
     * @throws JSONException
     */
    fun <OMObjectType : OMObject> processRaw(rawJson: String, expectedType: Class<OMObjectType>): OMObjectType? {
        return OMObject.parse(JSONObject(rawJson), expectedType)
    }

    /**
     * Persists the object to [persistenceStore].
     * @param obj (OMObjectType?) the object to be persisted.
     */
    private fun <OMObjectType : OMObject> persistObject(obj: OMObjectType?) {
        obj?.let {
            val json = obj.toJson().toString()
            // commit() writes synchronously on the calling thread and blocks until the write is
            // done.
            persistenceStore.edit().putString(obj.id.toString(), json).commit()
        }
    }

    /**
     * Remove the object from the [persistenceStore].
     * @param obj (OMObject) the object to be removed.
     */
    fun <OMObjectType : OMObject> removePersistedObject(obj: OMObjectType) {
        persistenceStore.edit().remove(obj.id.toString()).commit()
    }

    /**
     * Returns a stored object from [persistenceStore] with identifier matching [identifier].
     * @param identifier (UUID) identifier of the object.
     * @return (OMObjectType?) the OMObject or null if not found.
     */
    fun <OMObjectType : OMObject> restorePersistedObject(identifier: UUID, expectedType: Class<OMObjectType>): OMObjectType? {
        // A missing or unparsable entry yields null. The fallback string fails JSONObject parsing
        // and lands in the JSONException catch.
        persistenceStore.getString(identifier.toString(), "")?.let {
            try {
                return OMObject.parse(JSONObject(it), expectedType)
            } catch (e: JSONException) {
                return null
            } catch (e: DeserializationException) {
                return null
            }
        }
        return null
    }

    /**
     * Returns a list of all stored objects from [persistenceStore] for a specific object [Type].
     * @return (OMObjectType?) the list of OMObject or an empty list if no object was found.
     */
    fun <OMObjectType : OMObject> restoreAllPersistedOfType(objectType: Class<OMObjectType>): List<OMObjectType> {
        val objects = mutableListOf<OMObjectType>()
        for (persistedObject in persistenceStore.all.entries) {
            // Every key in persistenceStore must be a UUID string. UUID.fromString throws
            // IllegalArgumentException here, and nothing in this loop catches it.
            val persistedObjectId = UUID.fromString(persistedObject.key)
            val result:OMObjectType? = this.find(persistedObjectId, objectType)
            result?.let { objects.add(it) }
        }
        for (secPersist in securePersistenceStore.all.entries) {
            // The secure store holds ids as values under UniverseKey names. Values that are not
            // strings or not UUIDs are skipped.
            val persistedValue = secPersist.value as? String ?: continue
            try {
                val persistedObjectId = UUID.fromString(persistedValue)
                val result:OMObjectType? = this.find(persistedObjectId, objectType)
                result?.let { objects.add(it) }
            } catch (e: IllegalArgumentException) {
                // Values that are not UUIDs are skipped.
            }
        }

        return objects
    }

    /**
     * Persist a String value with type [UniverseKey].
     * @param key (UniverseKey) the key of the String value.
     * @param value (String) the String value.
     */
    fun securePersistString(key: UniverseKey, value: String) {
        // The enum constant's name is the storage key, so renaming a UniverseKey constant orphans
        // values that were already stored.
        securePersistenceStore.edit().putString(key.name, value).commit()
    }

    /**
     * Persist an OMObject using its String property value id and object type [UniverseKey]..
     * @param key (UniverseKey) the key of the String value.
     * @param value (OMObjectProtocol?) the object whose id is persisted.
     */
    fun securePersist(key: UniverseKey, value: OMObjectProtocol?) {
        value?.let {
            val id = it.id.toString()
            securePersistString(key, id)
        }
    }

    /**
     * Retrieve a type [String] from the [securePersistenceStore] using its property key.
     * @param key (UniverseKey) the key of the stored value.
     */
    fun securePersistedString(key: UniverseKey): String? {
        return securePersistenceStore.getString(key.name, null)
    }

    /**
     * Retrieve a UUID object from the [securePersistenceStore] using its property key.
     * @param key (UniverseKey) the key of the stored value.
     */
    fun securePersistedUUID(key: UniverseKey): UUID? {
        return securePersistenceStore.getString(key.name, null)?.let {
            try {
                UUID.fromString(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * Remove a type [String] from the [securePersistenceStore] using its property key.
     * @param key (UniverseKey) the key of the stored value.
     */
    fun removeSecurePersisted(key: UniverseKey) {
        securePersistenceStore.edit().remove(key.name).commit()
    }

    /**
     * Restore a user's session. First the installation is restored. If there is no installation, one is created and
     * saved to the server. On restoring the user, if no user is in persistence, then an anonymous user is created.
     */
    fun restoreUserSession(completion: ((Exception?) -> Unit)?) {
        // Every path of restoreUserSession ends here, either directly or after async installation,
        // user or session work. This is where completion is delivered.
        val finishRestore: (Exception?) -> Unit = { error ->
            // Add an application lifecycle observer.
            val lifecycleObserver = object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                private fun applicationDidMoveToForeground() {
                    Log.d(LOG_TAG, "applicationDidMoveToForegound")

                    val lastLaunchDate = installation?.let { if(it.isInserted) it.lastLaunchedAt else null }
                    lastLaunchDate?.let {
                        // The token is refreshed only for an inserted installation last launched
                        // more than 60,000 ms (1000 * 60) ago.
                        if(Date().time - it.time > 1000 * 60) {
                            Log.d(LOG_TAG, "Should updateFirebaseToken()")
                            updateFirebaseToken()
                        }
                    }
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                private fun applicationDidMoveToBackground() {
                    Log.d(LOG_TAG, "applicationDidMoveToBackground")

                    realtimeClient.disconnectRealtime()
                }
            }
            processLifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
            processLifecycleObserver = lifecycleObserver

            // Load factories and settings if shared cache is empty. One reason to do this first is so that Internet
            // connection doesn't have to be available to access factory stored in local persistence.
            if (this.factories.isEmpty()) this._factories.addAll(restoreAllPersistedOfType(OMFactory::class.java))
            if (this.settings.isEmpty()) this._settings.addAll(restoreAllPersistedOfType(Setting::class.java))

            // Refresh factories from the server.
            loadFactories()

            if (this.settings.isEmpty()) {
                loadSettings {
                    completion?.invoke(error)
                }
            } else {
                loadSettings()
                completion?.invoke(error)
            }

            // Monitor Internet connection to reconnect realtime and report availability changes.
            monitorInternetCapability()
        }

        val appInstallationId = shared().securePersistedUUID(UniverseKey.INSTALLATION)
        val installationObj = shared().find(appInstallationId, Installation::class.java)

        if (installationObj == null) {
            initializeInstallation(finishRestore)
            return
        } else {
            installation = installationObj
        }

        val appAccountId = shared().securePersistedUUID(UniverseKey.CURRENT_USER)
        val account = shared().find(appAccountId, User::class.java)

        if (account == null) {
            createAnonymousUser(finishRestore)
            return
        }

        val openSession = find(shared().securePersistedUUID(UniverseKey.SESSION), Session::class.java)
        // Reads as null || (hasExpired && !isRenewable()). An expired session that can still be
        // renewed is kept and handed to renewSession below.
        if (openSession == null || openSession.hasExpired && !openSession.isRenewable) {
            clearUserSession()
            createAnonymousUser(finishRestore)
            return
        }

        user = account
        session = openSession
        SessionManager.shared().renewSession { _, _ ->
            // A blacklisted session has been cleared with its user: start again as an anonymous user.
            if (user == null) return@renewSession createAnonymousUser(finishRestore)
            updateFirebaseToken()
            reloadUserGroups(finishRestore)
        }
    }

    /**
     * Creates an installation, saves it to the server and then creates an anonymous user.
     */
    private fun initializeInstallation(completion: (Exception?) -> Unit) {
        // Create the installation.
        val newInstallation = Installation()
        // The new installation is cached but not persisted until the server accepts it. The
        // installation setter then persists it and stores its id.
        touch(newInstallation, false)
        newInstallation.save { _, error ->
            if (error != null) {
                securePersistString(UniverseKey.APPLICATION_KEY, applicationKey)

                release(newInstallation, false)
                completion.invoke(error)
                return@save
            }
            installation = newInstallation
            createAnonymousUser(completion)
        }
    }

    /**
     * Create an anonymous user.
     * @param completion (((Exception?) -> Unit)) If the return value is null, the creation was successful. Otherwise,
     * it contains an error.
     */
    internal fun createAnonymousUser(completion: (((Exception?) -> Unit))) {
        val anonymousUser = User()
        touch(anonymousUser, false)

        // With anonymous users disabled, the user exists only locally and session stays null, so
        // currentUser is null.
        if(!anonymousUsersEnabled) {
            user = anonymousUser
            completion(null)
            return
        }

        createUser(anonymousUser, completion)
    }

    /**
     * Create a user
     */
    private fun createUser(user: User, completion: (((Exception?) -> Unit))) {
        touch(user, false)
        shared().apiClient?.send(RequestMethod.POST, ClientPath(User.path), user.toJson()) { obj, error ->
            val recreateInstallation = error?.jsonApiErrors?.firstOrNull{
                it.title == "Invalid Installation"
            }
            if (recreateInstallation != null) {
                this.installation = null
                release(user)

                restoreUserSession(completion)
                return@send
            }

            // Without a usable response, drop the user that was not created.
            if (error != null || obj == null) {
                release(user)
                completion.invoke(error ?: Exception("Unknown error"))
            } else {
                try {
                    apiClient?.objectsFromResponse(Session::class.java, obj)?.firstOrNull()?.let {
                        processSessionResponse(it, completion)
                    } ?: completion.invoke(
                        OMUniverseError.AuthMissingSessionResponse("Missing session in authentication response."))
                } catch (e: DeserializationException) {
                    completion.invoke(e)
                }

                // This runs even when the response held no session.
                updateFirebaseToken()
            }
        }
    }

    /**
     * Saves the ids of the installation, user and session into [outState].
     */
    fun onSaveInstanceState(outState: Bundle) {
        installation?.id?.toString()?.let {
            // The objects are persisted, not only cached, so onRestoreInstanceState can find them
            // through the persistence store after the process has been recreated.
            touch(installation, true)
            outState.putString("installation", it)
        } ?: outState.remove("installation")

        user?.id?.toString()?.let {
            touch(user, true)
            outState.putString("user", it)
        } ?: outState.remove("user")

        session?.id?.toString()?.let {
            touch(session, true)
            outState.putString("session", it)
        } ?: outState.remove("session")
    }

    /**
     * Restores the installation, user and session saved by [onSaveInstanceState].
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.getString("installation", null)?.let {
            find<Installation>(UUID.fromString(it))?.let { _installation ->
                installation = _installation
            }
        }
        // User and session are applied only as a pair, because currentUser needs both.
        if (savedInstanceState.containsKey("user") && savedInstanceState.containsKey("session")) {
            val userId = savedInstanceState.getString("user") ?: ""
            val _user: User? = find<User>(UUID.fromString(userId))
            val sessionId = savedInstanceState.getString("session") ?: ""
            val _session: Session? = find<Session>(UUID.fromString(sessionId))
            if (_user != null && _session != null) {
                user = _user
                session = _session
            }
        }
        Log.d(LOG_TAG ,"onRestoreInstanceState() - currentUser = ${currentUser?.isAuthenticated}")

        if (currentUser == null) {
            Log.d(LOG_TAG, "onRestoreInstanceState() - currentUser = $currentUser")
            restoreUserSession(null)
        } else {
            SessionManager.shared().renewSession { _, _ -> }
            if (_settings.isEmpty()) this._settings.addAll(restoreAllPersistedOfType(Setting::class.java))
            Log.d(LOG_TAG, "onRestoreInstanceState() - settings = ${settings.size}")
        }
    }

    /**
     * Monitor Internet capability.
     */
    internal fun monitorInternetCapability() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // unregisterNetworkCallback throws IllegalArgumentException for a callback that was never
        // registered. The finally block registers it either way.
        networkCallback?.let { netCallback ->
            try {
                connectivityManager.unregisterNetworkCallback(netCallback)
            } catch (iae: IllegalArgumentException) {
                // The callback was not registered yet.
            } finally {
                val requestBuilder = NetworkRequest.Builder()
                requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                connectivityManager.registerNetworkCallback(requestBuilder.build(), netCallback)
            }
        }
    }

    /**
     * Stores the session and its user after authentication.
     */
    internal fun processSessionResponse(session: Session, completion: ((Exception?) -> Unit)? = null) {
        session.isInserted = true
        this.session = session
        // The user id is stored before the user is resolved, because the session already names it.
        securePersist(UniverseKey.CURRENT_USER, session.user)
        // Passing true skips the object cache, so the user and identities are parsed from the raw
        // data just received rather than from older cached copies.
        val sessionUser = shared().find(session.user.id, User::class.java, true)
        sessionUser?.isInserted = true
        // The identities go into the cache before the user is set: persisting the user resolves
        // its identity references, which would otherwise keep older cached copies.
        sessionUser?.identities?.forEach { child ->
            touch(shared().find(child.id, Identity::class.java, true), true)
        }
        user = sessionUser
        // The server makes the session's user the installation's owner; without the same owner
        // here the installation (push token, last launch) could never be saved.
        installation?.let {
            it.ownerUuid = session.user.id
            touch(it, true)
        }

        completion?.let { it(null) }
    }

    /**
     * Remove all user/session related property values of type OMobject from [cache] and [persistenceStore].
     */
    internal fun clearUserSession() {
        // Identities and profiles are released with persistence before user is cleared. Setting
        // user and session to null then releases them and removes their stored ids.
        user?.identities?.forEach {
            release(it.actualObject, true)
        }
        user?.profiles?.forEach {
            release(it.actualObject, true)
        }
        user = null
        session = null
    }

    /**
     * Method to sign-up User.
     */
    fun signUp(identities: Array<Identity>, completion: ((Exception?) -> Unit)? = null) {
        // An authenticated user is first replaced by a fresh anonymous user and session, and the
        // identities are then attached to that new user.
        if (currentUser?.isAuthenticated == true) {
            clearUserSession()
            restoreUserSession { error ->
                val me = user
                if (error == null && me != null) {
                    addIdentities(identities, me, completion)
                    return@restoreUserSession
                }
                completion?.let { it(error) }
            }
            return
        }
        val me = user ?: User()
        // If this user is already inserted, then assume that the profile is already in place.
        if (me.isInserted) {
            addIdentities(identities, me, completion)
            return
        }

        createUser(me) { createError ->
            if (createError != null) {
                completion?.let { it(createError) }
                return@createUser
            }

            // Make sure that the inserted flag is carried over after the identity has been added.
            if (user?.id == me.id) {
                // createUser may have replaced user with the copy parsed from the session
                // response. This copies its inserted flag back onto me.
                me.isInserted = user?.isInserted ?: me.isInserted
            }

            addIdentities(identities, user ?: me, completion)
        }
    }

    /**
     * Method to add identities to an existing User/Session.
     */
    fun addIdentities(identities: Array<Identity>, user: User, completion: ((Exception?) -> Unit)? = null) {
        val identitiesArray = JSONArray()
        user.identities = (user.identities ?: mutableListOf())
        for (identity in identities) {
            user.identities?.plusAssign(OMReference(identity))
            identity.user = OMReference(user)
            identitiesArray.put(identity.toJson())
        }

        val authenticated = OMUniverse.shared().currentUser?.isAuthenticated ?: false
        // An unauthenticated caller asks the server for a session ("session=true"), which is then
        // adopted through processSessionResponse.
        shared().apiClient?.send(RequestMethod.POST, ClientPath(Identity.path, arrayOf(UrlQueryItem("session", if (authenticated) "false" else "true"))), identitiesArray) { obj, error ->
            if (error != null || obj == null) {
                // If there was an error creating the session, undo adding of the child to the parent.
                val responseError = if(error?.jsonApiErrors?.any { it.title == "Identifier Taken" } == true) {
                    OMUniverseError.AuthIdentifierTaken(error.message ?: "Identifier has been taken.")
                } else {
                    error
                }
                // This undoes the references added above, matched by id, and re-assigns user so
                // the setter persists the restored list.
                user.let { me ->
                    me.identities?.removeAll { child -> identities.any { i -> i.id == child.id } }
                    this.user = me
                }
                completion?.let { it(responseError ?: Exception("Unknown error")) }
                return@send
            }

            for (identity in identities) {
                identity.isInserted = true
            }

            try {
                val objects = apiClient?.objectsFromResponse(Identity::class.java, obj)
                val session = apiClient?.objectsFromResponse(Session::class.java, obj)?.firstOrNull()
                if (session != null) {
                    processSessionResponse(session, completion)
                } else {
                    shared().touch(user, true)
                    objects?.forEach { identity ->
                        identity.isInserted = true
                        shared().touch(identity, true)
                    }
                    // On this path error is always null, so completion reports success.
                    completion?.invoke(error)
                }
            } catch (deserializationError: DeserializationException) {
                completion?.invoke(deserializationError)
            }
        }
    }

    /**
     * Method to allow existing user to login.
     */
    fun login(identity: Identity, completion: ((Exception?) -> Unit)? = null) {
        shared().apiClient?.send(RequestMethod.POST, ClientPath(Session.path), identity.toJson()) { obj, responseError ->
            if (responseError != null || obj == null) {
                // If there was an error creating the session, undo adding of the child to the parent.
                val loginError:Exception? = if (responseError != null) {
                    // Errors are checked in this order: "Unverified Identity" by title, the
                    // invalid identifier text by message, then "Account Suspended" by title.
                    // Anything else is passed on unchanged.
                    responseError.jsonApiErrors?.firstOrNull { it.title == "Unverified Identity" }
                        ?.let { error ->
                            OMUniverseError.AuthUnverifiedIdentity(
                                responseError.message ?: error.title.toString()
                            )
                        } ?: responseError.jsonApiErrors?.firstOrNull {
                        it.message?.contains("Invalid identifier and/or challenge.") == true}
                            ?.let {
                                OMUniverseError.AuthInvalidIdentifierOrChallenge(
                                    responseError.message ?: "Invalid identifier and/or challenge."
                                )
                            } ?: responseError.jsonApiErrors?.firstOrNull { it.title == "Account Suspended" }
                            ?.let { error ->
                                OMUniverseError.AuthAccountSuspended(
                                    responseError.message ?: error.title.toString()
                                )
                            } ?: responseError
                } else { Exception("Unknown error") }
                completion?.let { it(loginError) }
                return@send
            }

            try {
                val session = apiClient?.objectsFromResponse(Session::class.java, obj)?.firstOrNull()

                if (session != null) {
                    processSessionResponse(session, completion)
                } else {
                    completion?.invoke(
                        OMUniverseError.AuthMissingSessionResponse("Missing session in authentication response."))
                }
            } catch (deserializationError: DeserializationException) {
                completion?.invoke(deserializationError)
            }
        }
    }

    /**
     * Method to logout the current session and remove session related property values from [cache].
     */
    fun logout(completion: ((Exception?) -> Unit)? = null) {
        val sessionId = session?.id
        if (sessionId == null) {
            // If no active session exists, just remove anything related to the session.
            realtimeClient.disconnectRealtime()
            clearUserSession()

            // Restoring a user session runs an async process, so the completion is passed on to it.
            restoreUserSession(completion)
            return
        }

        // The DELETE result is ignored. Local state is cleared and a new anonymous user is created
        // whether or not the server call succeeds.
        shared().apiClient?.send(RequestMethod.DELETE, ClientPath(Session.path + "/$sessionId")) { _, _ ->
            clearUserSession()
            realtimeClient.disconnectRealtime()

            // Log out user and auto create an associated user with device.
            createAnonymousUser { error: Exception? ->
                completion?.let {  callback -> callback(error) }
            }
        }
    }

    /**
     * Reload user object properties.
     */
    fun reloadUserGroups(completion: ((Exception?) -> (Unit))? = null) {
        val me = user
        // With no user, the callback reports success without loading anything.
        if (me == null) {
            completion?.let { it(null) }
            return
        }

        val userRef = OMReference(me)
        // Groups, identities and profiles are loaded, but only groups are copied onto the current
        // user. Loaded groups and identities are cached and persisted.
        userRef.load(arrayOf(User::groups, User::identities, User::profiles)) { loadedUser, error ->
            if (error == null && loadedUser != null) {
                loadedUser.groups?.mapNotNull { it.actualObject }?.forEach { shared().touch(it, true) }
                loadedUser.identities?.mapNotNull { it.actualObject }?.forEach { shared().touch(it, true) }
                me.groups = loadedUser.groups
                shared().touch(me, true)
            }
            completion?.let { it(error) }
        }
    }

    /**
     * Private variables
     */
    private var _factories = mutableListOf<OMFactory>()

    /**
     * Retrieves all factories.
     * @return (OMFactory) The Factories that are currently being monitored.
     */
    internal val factories: Array<OMFactory>
        get() = this._factories.toTypedArray()

    /**
     * Load all factories.
     * @param completion The closure that will be called when the query has completed fetching objects from remote
     * store. If an error occurs, the receiver object may have only a subset of the entire expected set of
     * objects. Default is null.
     */
    private fun loadFactories(completion: ((Exception?) -> (Unit))? = null) {
        val query = OMQuery(OMFactory::class.java)
        query.execute { error ->
            if (error == null) {
                for (result in query.resultObjects) {
                    touch(result, true)
                }
                // The list is replaced only on success. After an error the previous factories stay
                // in place.
                this@OMUniverse._factories.clear()
                this@OMUniverse._factories.addAll(query.resultObjects)
            }
            completion?.invoke(error)
        }
    }

    /**
     * Private variables
     */
    private var _settings = mutableListOf<Setting>()

    /**
     * Retrieves Application Settings.
     * @return ([Setting]) The Settings that are currently being monitored.
     */
    private val settings: Array<Setting>
        get() = this._settings.toTypedArray()


    /**
     * Load all settings.
     * @param completion The closure that will be called when the query has completed fetching objects from remote
     * store. If an error occurs, the receiver object may have only a subset of the entire expected set of
     * objects. The default is null.
     */
    fun loadSettings(completion: ((Exception?) -> Unit)? = null) {
        val query = OMQuery(Setting::class.java)
        val platformQuery = query.whereOrNull(ScalarFilter(Setting::platform, ScalarFilterOperator.Equals("Android")))
        platformQuery.execute { error ->
            if (error == null) {
                for (result in platformQuery.resultObjects) {
                    touch(result, true)
                }
                // The list is replaced only on success. After an error the previous settings stay
                // in place.
                this@OMUniverse._settings.clear()
                this._settings.addAll(platformQuery.resultObjects)
            }
            completion?.invoke(error)
        }
    }

    /**
     * Retrieves [Setting] object using a key string value.
     * @param key (String) will be used as the Settings key string.
     * @return ([Setting]) an array of Settings with the same key whose environment is null or equals [environment].
     */
    fun settingsWithKey(key:String, environment: String? = null):Array<Setting> {
        // A setting matches when its environment is null or equal to the argument. With the
        // default null argument, only settings without an environment match. For example,
        // environment "staging" returns the null-environment settings plus the "staging" ones.
        return this.settings.filter { it.key == key && (it.environment == null || it.environment == environment) }.toTypedArray()
    }

    private fun updateInstallationLastLaunch(installation: Installation) {
        installation.lastLaunchedAt = Date()
        installation.language = Locale.getDefault().language
        // The installation is persisted locally before saving, so the launch date and language
        // survive even if the save fails.
        shared().touch(installation, true)
        installation.save { _, error ->
            if (error != null) { Log.d(LOG_TAG, "Failed to save Installation.") }
        }
    }

    internal fun updateFirebaseToken() {
        // Nothing happens until an installation exists.
        val currentInstallation = installation
        currentInstallation?.let {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String?> {
                override fun onComplete(task: Task<String?>) {
                    // The last-launch update happens whether or not a token is obtained. pushToken
                    // is replaced only by a non-null token.
                    if (!task.isSuccessful) {
                        Log.w(LOG_TAG, "FirebaseInstanceId getInstanceId() failed", task.exception);

                        updateInstallationLastLaunch(currentInstallation)
                        return
                    }

                    // Get the Instance ID token.
                    val token:String? = task.result
                    if (token != null) {
                        currentInstallation.pushToken = token

                        updateInstallationLastLaunch(currentInstallation)
                    } else {
                        updateInstallationLastLaunch(currentInstallation)
                    }
                }
            });
        }
    }

}
