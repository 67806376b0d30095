package com.quaretec.rpbean;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import com.quaretec.rputil.RPUTF8URLEncoder;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

/*
// This class creates and manages rp requests. It also manages the
// thread pools for async and sync requests and the connectivity to the
// server system, including the availability of primary and backup servers.
//
// If the primary server is offline after login, a polling thread is started
// that checks the server availability.
*/

public class RPManager implements Serializable
{
	/*
	// ///////////////////////////////////////////////////////////////////////////
	// CONSTANTS //
	// ///////////////////////////////////////////////////////////////////////////
	*/
	
	/*
	// // RPManager package constants //
	*/
	static final String AT = "/@";
	static final String COLON = ":";
	static final int SERVER_SUCCESS = 0;
	static final int SERVER_OK = 1;
	static final int SERVER_TIMEOUT = 2;
	static final int SERVER_OFFLINE = 3;
	static final int URL_BUFFER_SIZE = 256;

	// Used when no positive timeout is set
	private static final int INFINITE_TIMEOUT = 3600000; // 1 hr

	static final int MINIMUM_THREAD_POOL_SIZE = 1;
	static final int MAXIMUM_ASYNC_THREAD_POOL_SIZE = 10;
	static final int MAXIMUM_SYNC_THREAD_POOL_SIZE = 30;
	static final long DEFAULT_IDLE_THREAD_TIMEOUT = 60000; // 60 sec
	static final int MAXIMUM_QUEUE_SIZE = 100;

	/*
	// // RPManager private constants //
	*/
	private static final String PING = "/WebPoint/Ping.wpt";
	
	/*
	// ///////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLES //
	// ///////////////////////////////////////////////////////////////////////////
	*/
	
	/*
	// // RPManager package member variables //
	*/
	RPSocketFactory	socketFactory;
	
	/*
	// // RPManager private member variables //
	*/
	private String campaignPackageName;
	private String password;
	private boolean isTimeoutSetOnClient;
	private int timeout;
	private int loginTimeout;
	private int serverAvailabilityPollingInterval;
	private String userName;
	private boolean secureConnection;
	private boolean isLogin;
	private boolean hasRequests;
	private RPDefaultAttributeValues defaultAttributeValues;
	private RPDispatchInfo dispatchInfo;
	private int minNumberOfThreads = MINIMUM_THREAD_POOL_SIZE;
	private int maxAsyncNumberOfThreads = MAXIMUM_ASYNC_THREAD_POOL_SIZE;
	private int maxSyncNumberOfThreads = MAXIMUM_SYNC_THREAD_POOL_SIZE;
	/**
	 * The stored value is used only when a pool is created or reconfigured. A live pool's
	 * keep-alive is what getIdleThreadTimeout reports.
	 */
	private long idleThreadTimeout = DEFAULT_IDLE_THREAD_TIMEOUT;	// Allow idle threads to die after 1 minute
	private int maxQueueSize = MAXIMUM_QUEUE_SIZE;
	private transient RPPooledExecutor asyncRequestThreadPool;
	private transient RPPooledExecutor syncRequestThreadPool;
	private transient String lastError;
	private transient RPPingThread pingThread;
	
	/*
	// ///////////////////////////////////////////////////////////////////////////
	// METHODS //
	// ///////////////////////////////////////////////////////////////////////////
	*/
	
	/*
	// // RPManager public methods //
	*/
	public RPManager()
	{
		// Set default values.
		campaignPackageName = null;
		password = null;
		isTimeoutSetOnClient = false;
		timeout = 5000;
		loginTimeout = 5000;
		serverAvailabilityPollingInterval = 5000;
		userName = null;
		secureConnection = false;
		isLogin = false;
		hasRequests = false;
		defaultAttributeValues = new RPDefaultAttributeValues(); 
		dispatchInfo = new RPDispatchInfo();

		// Check for version of java to determine socket type
		String versionStr = System.getProperty("java.version");
		if (_log.isDebugEnabled()) {
			_log.debug("LOG_RTJCLIENT_MGR_DBGTRACE", RPManager.LOG1_MSG,
				IACAT_JAVACLIENTMANAGER,
				"java.version: " + versionStr);
		}
		// if java.version starts with 1.2 or 1.3 we have to use the 1.2 socket factory
		if (versionStr.startsWith("1.2") || versionStr.startsWith("1.3")) {
			socketFactory = new RPSocketFactory12();
		} 
		// else java.version is 1.4 or higher
		else { 
			try {
				socketFactory = new RPSocketFactory14();
			}
			// if class RPSocketFactory14 not found, then resort to default
			catch (NoClassDefFoundError ncdf) {
				socketFactory = new RPSocketFactory12();
			}
		}
	}

	// Add request to async queue
	synchronized void addAsyncRequest(RPRequestAsync request)
	{
		// An async request that cannot be queued is only logged. The caller gets no error and the
		// request is dropped. The async queue holds at most maxQueueSize entries.
		try {
			getThreadPool("async").execute(request);
		} catch (InterruptedException e) {
			if (_log.isInfoEnabled()) {
				_log.info("LOG_RTJCLIENT_MGR_EXCP2", RPManager.LOG1_MSG,
					IACAT_JAVACLIENTMANAGER, RPServerException.describe(e));
			}
		} catch (RPRuntimeException e) {
			if (_log.isInfoEnabled()) {
				_log.info("LOG_RTJCLIENT_MGR_EXCP1", RPManager.LOG1_MSG, IACAT_JAVACLIENTMANAGER, RPServerException.describe(e));
			}
		}
	}
	
	// Name of the backup server, or null if there is none
	public synchronized String getBackupServerName()
	{
		// null means no backup server is configured or received from the dispatch info.
		String name = null;
		RPServerInfo backupInfo = dispatchInfo.getBackupInfo();
		if (backupInfo != null) {
			name = backupInfo.server.getServerName();
		}
		return name;
	}
	
	// Port of the backup server, or 0 if there is none
	public synchronized int getBackupServerPort()
	{
		int port = 0;
		RPServerInfo backupInfo = dispatchInfo.getBackupInfo();
		if (backupInfo != null) {
			port = backupInfo.server.getPort();
		}
		return port;
	}
	
	public String getCampaignPackageName()
	{
		return campaignPackageName;
	}
	
	public String[] getDefaultAttributeNames(String offerName)
	{
		return defaultAttributeValues.getDefaultAttributeNames(offerName, 0);
	}

	public String getDefaultAttributeValue(String offerName, String attributeName)
	{
		return defaultAttributeValues.getDefaultAttributeValue(offerName, attributeName, 0);
	}

	/**
	 * Default offers may be fetched only after login and before any request has been marked
	 * through hasRequests(). A response with at least one offer is stored as that campaign's
	 * defaults. lastError is updated either way.
	 */
	public boolean getDefaultOffer(String campaignToken)
		throws RPRuntimeException
	{		
		if (isLogin == false) {
			_log.error("LOG_RTJCLIENT_MGR_GET_DEFAULT_OFFER", GET_DEFAULT_OFFER_ERR, IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(GET_DEFAULT_OFFER_ERR);
		}

		if (hasRequests == true) {
			_log.error("LOG_RTJCLIENT_MGR_GET_DEFAULT_OFFER2", GET_DEFAULT_OFFER_ERR2, IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(GET_DEFAULT_OFFER_ERR2);
		}
		// The event name is the campaign token with "Default" appended; for example, "Spring"
		// becomes "SpringDefault".
		RPRequest request = newRequest(campaignToken + RPManager.DEFAULT);
		hasRequests = false;
		RPResponse response = request.sendRequest();
		lastError = response.getErrorMessage();
		if (response.getOfferCount() > 0) {
			defaultAttributeValues.setDefaultResponse(campaignToken, response);
			return true;
		}
		else {
			return false;
		}
	}

	public String[] getDefaultOfferAttributeNames(String offerName, int instanceIndex)
	{
		return defaultAttributeValues.getDefaultAttributeNames(offerName, instanceIndex);
	}

	public String getDefaultOfferAttributeValue(String offerName, int instanceIndex, String attributeName)
	{
		return defaultAttributeValues.getDefaultAttributeValue(offerName, attributeName, instanceIndex);
	}

	LinkedList getDefaultOffers(String offerName)
	{
		return defaultAttributeValues.getDefaultOffers(offerName);
	}

	// The dispatch group object contains the server/failover information
	// used to establish and maintain system connectivity
	RPDispatchInfo getDispatchInfo()
	{
			return dispatchInfo;
	}

	public long getIdleThreadTimeout()
	{
		// A live pool's keep-alive takes precedence over the stored value. The async pool is
		// checked first.
		if (asyncRequestThreadPool != null) {
			return asyncRequestThreadPool.getKeepAliveTime();
		}
		else if (syncRequestThreadPool != null) {
			return syncRequestThreadPool.getKeepAliveTime();
		} else {
			return idleThreadTimeout;
		}
    }

	public synchronized String getLastError()
	{
		return lastError;
	}

	public float getLoginTimeout()
	{
		return loginTimeout/1000f;
	}

	public int getMaxQueueSize()
	{
		return maxQueueSize;
	}

	public int getMaxThreadPoolSize()
	{
		// The sync pool is checked first here, the reverse order from getIdleThreadTimeout.
		if (syncRequestThreadPool != null) {
			return syncRequestThreadPool.getMaximumPoolSize();
		}
		else if (asyncRequestThreadPool != null) {
			return asyncRequestThreadPool.getMaximumPoolSize();
		} else {
			return maxSyncNumberOfThreads; // the default
		}
	}

	public String getPassword()
	{
		return password;
	}

	synchronized RPRequestInfo getRequestInfo(boolean forLogin, int backup, long startTime)
	{
		// Login requests are always served. Other requests get null once the manager is logged
		// out; this covers threads that were waiting on this lock while logout ran.
		if (forLogin != true) {
			if (this.isLogin != true) {
				// A thread may have been waiting for login or logout to
				// finish - return no info if isLogin is false.
				return null;
			}
		}

		// start polling if the primary server is offline
		if (forLogin != true
				&& serverAvailabilityPollingInterval > 0
				&& getDispatchInfo().getPrimaryInfo().online == false
				&& (pingThread == null || pingThread.isAlive() == false)) {	
			pingThread = new RPPingThread(this);
			pingThread.start();
		}

		RPRequestInfo requestInfo = new RPRequestInfo(this);
		requestInfo.secureConnection = secureConnection;
		requestInfo.campaignPackageName = campaignPackageName;
		requestInfo.forLogin = forLogin;
		RPServerInfo serverInfo = setConnectionData(forLogin, backup, requestInfo, null);
		// With polling disabled, nothing brings the primary server back into use. So when no
		// server is found for a request, the lookup is repeated as a login lookup against the
		// primary. This second lookup also switches the timeout to the login timeout.
		if (serverAvailabilityPollingInterval == 0 && serverInfo==null) {
			serverInfo = setConnectionData(true, 0, requestInfo, serverInfo);
		}
		// A timeout of 0 means no limit, and is replaced by one hour. For example, starting at
		// t=1000 with timeout 0, the deadline is 3601000; with a 5000 ms timeout, it is 6000.
		requestInfo.deadline = startTime + (requestInfo.timeout > 0 ? requestInfo.timeout : INFINITE_TIMEOUT);
		requestInfo.setServerInfo(serverInfo);
		requestInfo.userName = userName;
		requestInfo.password = password;
		return requestInfo;
	}

	// In order to ensure that all elements of the serverInfo object are
	// in sync with each other, this method is synchronized on the RPManager
	// object.
	private synchronized RPServerInfo setConnectionData(boolean forLogin, int backup, RPRequestInfo requestInfo, RPServerInfo serverInfo)
	{
		// The dispatch group version is copied together with the timeout and the server lookup,
		// all under the manager lock, so a request never pairs one version with another version's
		// server.
		requestInfo.dispatchGroupVersion = dispatchInfo.getDispatchGroupVersion();
		if (forLogin)  {	
			requestInfo.timeout = loginTimeout;
		}
		else {
			requestInfo.timeout = timeout;
		}
		return dispatchInfo.findServer(forLogin, backup);		
	}

	public float getServerAvailabilityPollingInterval()
	{
		return serverAvailabilityPollingInterval/1000f;
	}

	/*
	// Polling interval in milliseconds.
	*/
	int getServerAvailabilityPollingIntervalMilli()
	{
		return serverAvailabilityPollingInterval;
	}

	public String getServerName()
	{
		return dispatchInfo.getPrimaryInfo().server.getServerName();
	}

	public int getServerPort()
	{
		return dispatchInfo.getPrimaryInfo().server.getPort();
	}

	public float getTimeout()
	{
		return timeout/1000f;
	}

	/**
	 * Any type other than "sync" (case ignored) selects the async pool. The pool is created on
	 * first use and its sizes are applied at that moment.
	 */
	synchronized RPPooledExecutor getThreadPool(String type)
	{
		if (type.equalsIgnoreCase("sync")) {
			if (syncRequestThreadPool == null) {
				initializeThreadPool("sync");
			}
			return syncRequestThreadPool;
		}
		else {
			if (asyncRequestThreadPool == null) {
				initializeThreadPool("async");
			}
			return asyncRequestThreadPool;
		}
	}

	// Returns -1 if the pool does not exist
	public int getCurrentThreadPoolSize(String type)
	{
		if (type.equalsIgnoreCase("sync")) {
			if (syncRequestThreadPool == null) {
				return -1;
			}
			return syncRequestThreadPool.getPoolSize();
		}
		else {
			if (asyncRequestThreadPool == null) {
				return -1;
			}
			return asyncRequestThreadPool.getPoolSize();
		}
	}

	public String getUserName()
	{
		return userName;
	}

	void hasRequests()
	{
		hasRequests = true;
	}

    /**
     * Sizes and keep-alive are applied every time this runs, even to an existing pool, so it also
     * pushes changed settings into that pool.
     */
    void initializeThreadPool(String type)
	{
		if (type.equalsIgnoreCase("async")) {
			if (asyncRequestThreadPool == null) {
				// Only the async pool has a bounded queue. The sync pool is built without a queue
				// size.
				asyncRequestThreadPool = new RPPooledExecutor(new BoundedLinkedQueue(maxQueueSize), maxAsyncNumberOfThreads);
			}
			// Set actual pool sizes from user defined or default values
			asyncRequestThreadPool.setMinimumPoolSize(minNumberOfThreads);
			asyncRequestThreadPool.setMaximumPoolSize(maxAsyncNumberOfThreads);
			asyncRequestThreadPool.setKeepAliveTime(idleThreadTimeout);
		}
		if (type.equalsIgnoreCase("sync")) {
			if (syncRequestThreadPool == null) {
				syncRequestThreadPool = new RPPooledExecutor(maxSyncNumberOfThreads);
			}
			// Set actual pool sizes from user defined or default values
			syncRequestThreadPool.setMinimumPoolSize(minNumberOfThreads);
			syncRequestThreadPool.setMaximumPoolSize(maxSyncNumberOfThreads);
			syncRequestThreadPool.setKeepAliveTime(idleThreadTimeout);
		}
	}

	public boolean isSecureConnection()
	{
		return secureConnection;
	}

	public boolean login()
	{
		if (_log.isInfoEnabled()) {
			_log.info("LOG_RTJCLIENT_LOGIN", LOG_LOGIN,
				IACAT_JAVACLIENTMANAGER,
				dispatchInfo.getPrimaryInfo().server, (dispatchInfo.getBackupInfo() != null)
				? dispatchInfo.getBackupInfo().server : null, Integer.toString(loginTimeout),
				Integer.toString(timeout), Integer.toString(serverAvailabilityPollingInterval));
		}
		// The backup server is tried only after the primary fails. isLogin is set even when both
		// attempts fail, so all pre-login setters are rejected from then on until logout.
		boolean result = loginServer(0);
		if (result == false) {
			result = loginServer(1);
		}
		isLogin = true;
		return result;
	}

	// backup == 0 login to primary
	// backup == 1 login to backup
	boolean loginServer(int backup)
	{
		boolean suc = false;
		RPRequestInfo requestInfo = null;
		RPSocketConnection connection = null;
		String error = null;
		try {
			StringBuffer message;
			// request info for login, using the login timeout
			requestInfo = getRequestInfo(true, backup, System.currentTimeMillis());
			// A login is attempted only with a valid server. If none is valid, the primary attempt
			// records NO_SERVER as the last error. The backup attempt returns false without
			// overwriting it, so the primary's message is kept.
			if (requestInfo != null && requestInfo.server != null && requestInfo.serverInfo.server.isValid()) {
				message = new StringBuffer(URL_BUFFER_SIZE);
				message.append(AT);
				// The user name and password are URL-encoded before being placed into the path, so
				// a ":" or "/" in them cannot split the "/@user:password" prefix.
				message.append(RPUTF8URLEncoder.encode(requestInfo.userName));
				message.append(COLON);
				message.append(RPUTF8URLEncoder.encode(requestInfo.password));
				message.append(PING);
				connection = RPSocketConnection.getInstance(requestInfo, message.toString(), null);
				suc = true;
				if (_log.isInfoEnabled()) {
					_log.info("LOG_RTJCLIENT_MGR_SUCCESS",
						LOG_SUCCESS, IACAT_JAVACLIENTMANAGER,
						requestInfo.server.getServerName(), Integer.toString(requestInfo.server.getPort()));
				}
			}
			else {
				if (backup == 0) {
					error = NO_SERVER;
					_log.info("LOG_RTJCLIENT_MGR_LOGINSERVER", error, IACAT_JAVACLIENTMANAGER);
					setLastError(error);
				}
				return false;
			}
		}
		catch (RPServerOfflineException e) {
			error = RPServerException.describe(e);
			setDispatchInfo(SERVER_OFFLINE, requestInfo, null);
			if (_log.isInfoEnabled()) {
				_log.info("LOG_RTJCLIENT_MGR_FAILURE1", LOG_FAILURE_SERVER, IACAT_JAVACLIENTMANAGER, requestInfo.server.getServerName(), Integer.toString(requestInfo.server.getPort()), error);
			}
		}
		catch (RPServerTimeoutException e) {
			error = RPServerException.describe(e);
			setDispatchInfo(SERVER_TIMEOUT, requestInfo, null);
			if (_log.isInfoEnabled()) {
				_log.info("LOG_RTJCLIENT_MGR_FAILURE2", LOG_FAILURE_SERVER, IACAT_JAVACLIENTMANAGER, requestInfo.server.getServerName(), Integer.toString(requestInfo.server.getPort()), error);
			}
		}
		catch (RPServerOKException e) {
			error = RPServerException.describe(e);
			setDispatchInfo(SERVER_OK, requestInfo, null);
			_log.error("LOG_RTJCLIENT_MGR_EXCP4", RPManager.LOG1_MSG, IACAT_JAVACLIENTMANAGER, error);
			if (_log.isInfoEnabled()) {
				_log.info("LOG_RTJCLIENT_MGR_FAILURE3", LOG_FAILURE, IACAT_JAVACLIENTMANAGER, requestInfo.server.getServerName(), Integer.toString(requestInfo.server.getPort()));
			}
		}
		catch (Exception e) {
			error = RPServerException.describe(e);
			_log.error("LOG_RTJCLIENT_MGR_EXCP5", RPManager.LOG1_MSG,
				IACAT_JAVACLIENTMANAGER, error);
			if (_log.isInfoEnabled()) {
				_log.info("LOG_RTJCLIENT_MGR_FAILURE4", LOG_FAILURE, IACAT_JAVACLIENTMANAGER, requestInfo.server.getServerName(), Integer.toString(requestInfo.server.getPort()));
			}
		}
		// Server state is updated after the try block, so a successful login marks the server
		// online and may refresh the backup list from the connection's dispatch info.
		if (suc) {
			setDispatchInfo(SERVER_SUCCESS, requestInfo, connection);
		}
		// This runs on success as well, so a successful login clears the last error (the error is
		// still null).
		setLastError(error);
		return suc;
	}

	synchronized void setLastError(String error)
	{
		lastError = error;
	}

    public void logout()
	{
		if (_log.isInfoEnabled()) {
			_log.info("LOG_RTJCLIENT_LOGOUT", LOG_LOGOUT, IACAT_JAVACLIENTMANAGER);
		}
		// The async pool is detached while holding the lock, but waited for outside it. Queued
		// async requests can then finish and call back into synchronized methods without
		// deadlocking against logout.
		RPPooledExecutor threadPool = resetAsyncThreadPool();
		if (threadPool != null) {
			threadPool.shutdownAndWait();
		}
		finishLogout();
	}

    synchronized RPPooledExecutor resetAsyncThreadPool()
    {
	// Detach the async pool and return it, or null if there is none.
	if (asyncRequestThreadPool != null) {
		RPPooledExecutor threadPool = asyncRequestThreadPool;
		asyncRequestThreadPool = null;
		return threadPool;
	} else {
		 return null;
	}
    }

	synchronized void finishLogout()
	{
		if (syncRequestThreadPool != null) {
			// Setting keep-alive to 0 before shutdownNow keeps idle sync threads from lingering.
			// Sync requests are not waited for, unlike async ones.
			syncRequestThreadPool.setKeepAliveTime(0);	// Prevent thread from sitting in idle queue for long
			syncRequestThreadPool.shutdownNow();
			syncRequestThreadPool = null;
		}

		if (pingThread != null && pingThread.isAlive()) {
			pingThread.suicide();
			pingThread = null;
		}
		// Defaults and dispatch info are cleared here, so the next login starts with no default
		// offers and only the configured primary and backup servers.
		defaultAttributeValues = new RPDefaultAttributeValues();
		dispatchInfo.reset();
		isLogin = false;
		hasRequests = false;
    }

	/*
	// Creates a request bound to this manager.
	*/
	public synchronized RPRequest newRequest(String eventName)
	{
		RPRequest rpRequest = new RPRequest();
		rpRequest.setManager(this);
		rpRequest.setEventName(eventName);
		return rpRequest;
	}

    // Sets the name for the backup server
    public void setBackupServerName(String bsname)
    	throws RPRuntimeException
    {
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_BACKUP_SERVER_NAME",
				SET_BACKUP_SERVER_NAME_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_BACKUP_SERVER_NAME_ERR);
		}
		dispatchInfo.setBackupServerName(bsname);
		return;
    }

	// Sets the port for the backup server
	public void setBackupServerPort(int bsport)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_BACKUP_SERVER_PORT",
				SET_BACKUP_SERVER_PORT_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_BACKUP_SERVER_PORT_ERR);
		}
		dispatchInfo.setBackupServerPort(bsport);
		return;
	}
	
	public void setCampaignPackageName(String campaignPackageName)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_CAMPAIGN_PACKAGE_NAME",
				SET_CAMPAIGN_PACKAGE_NAME_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_CAMPAIGN_PACKAGE_NAME_ERR);
		}
		this.campaignPackageName = campaignPackageName;
		return;
	}

	/**
	 * This setter, unlike the others, requires a completed login and no requests sent yet.
	 * Occurrence 0 is the first instance of the offer.
	 */
	public void setDefaultAttributeValue(String offerName, String attributeName, String attributeValue)
		throws RPRuntimeException, ArrayIndexOutOfBoundsException
	{
		// check to see if the user has already logged in
		if (isLogin != true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_DEFAULT_ATTRIBUTE_VALUE",
				SET_DEFAULT_ATTRIBUTE_VALUE_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_DEFAULT_ATTRIBUTE_VALUE_ERR);
		}
		if (hasRequests == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_DEFAULT_ATTRIBUTE_VALUE2",
				SET_DEFAULT_ATTRIBUTE_VALUE_ERR2,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_DEFAULT_ATTRIBUTE_VALUE_ERR2);
		}
		defaultAttributeValues.setDefaultAttributeValue(offerName, attributeName,
			attributeValue, 0);
		return;
	}

	public void setDefaultOfferAttributeValue(String offerName, int occurrence,
		String attributeName, String attributeValue)
		throws RPRuntimeException, ArrayIndexOutOfBoundsException
	{
		// check to see if the user has already logged in
		if (isLogin != true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_DEFAULT_OFFER_ATTRIBUTE_VALUE",
				SET_DEFAULT_OFFER_ATTRIBUTE_VALUE_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_DEFAULT_OFFER_ATTRIBUTE_VALUE_ERR);
		}
		if (hasRequests == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_DEFAULT_OFFER_ATTRIBUTE_VALUE2",
				SET_DEFAULT_OFFER_ATTRIBUTE_VALUE_ERR2,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_DEFAULT_OFFER_ATTRIBUTE_VALUE_ERR2);
		}
		defaultAttributeValues.setDefaultAttributeValue(offerName, attributeName,
			attributeValue, occurrence);
		return;
	}

	// Updates server availability from the result of a request or login.
	// On success against the primary server, the dispatch info returned by
	// the server refreshes the backup server list; backup servers that are
	// no longer listed are removed.
	synchronized void setDispatchInfo(int result, RPRequestInfo requestInfo, RPSocketConnection connection)
	{
		// Results are applied only to a valid server, and only during a login or while logged in.
		// This stops a request that finishes after logout from changing the state that
		// finishLogout has just reset.
		if (requestInfo != null &&
			requestInfo.server != null &&
			requestInfo.server.isValid() &&
			(requestInfo.forLogin || isLogin == true)) {

			switch( result ) {
			case RPManager.SERVER_SUCCESS:

				// Loop through existing backup servers and reset find flag to default false
				if (connection.getDispatchInfo() != null &&
					requestInfo.server == dispatchInfo.getPrimaryInfo().server) {
					RPServerInfo servInfo=null;
					ListIterator backupIter = dispatchInfo.getBackupServers().listIterator();
					while (backupIter.hasNext())
					{
						servInfo=(RPServerInfo)backupIter.next();
						servInfo.foundId=false;
					}

					String dGroupInfo = connection.getDispatchInfo();

					// The dispatch info string is a list of name=value pairs joined by "&".
					// Recognised names are DispatchGroupVersion and Server. A Server entry is
					// followed by its own Http, Https and Offline pairs, which the inner loop
					// below reads from the same tokenizer.
					StringTokenizer expressions = new StringTokenizer(connection.getDispatchInfo(), RPManager.AND);
					while (expressions.hasMoreTokens()) {
						StringTokenizer evaluation = new StringTokenizer(expressions.nextToken(), RPManager.EQ);
						if (evaluation.hasMoreTokens()) {
							String variable = evaluation.nextToken();
							if (evaluation.hasMoreTokens()) {
								String value = evaluation.nextToken();
								// Update Dispatch Group Version 
								if (variable.equals(DISPATCH_GROUP_VERSION)) {
									try {
										// Long.decode accepts decimal, "0x" hex and leading-zero
										// octal forms. A value it cannot parse is logged and
										// leaves the stored version unchanged.
										dispatchInfo.setDispatchGroupVersion(Long.decode(value).longValue());
										if (_log.isDebugEnabled()) {
											_log.debug(
												"LOG_RTJCLIENT_DG_CHANGED",
												LOG_DISPATCH_GROUP_CHANGED,
												IACAT_JAVACLIENTMANAGER,
												value, dGroupInfo);
										}
									} catch (NumberFormatException nfe) {
										_log.error("LOG_RTJCLIENT_MGR_EXCP6", LOG_INVALID_ID, IACAT_JAVACLIENTMANAGER, value);
									}
								}
								else if (variable.equals(BACKUP_SERVER)) { 
									// Backup server entries are ignored.
								}
								else if (variable.equals(SERVER)) {
									StringTokenizer components = new StringTokenizer(value, RPManager.COLON);
									int port = 0;
									String name = null;
									if (components.hasMoreTokens()) {
										name = components.nextToken();
										if (components.hasMoreTokens()) {
											value = components.nextToken();
											try {
												// This only checks that the text is a number. The
												// port actually used comes from the Http or Https
												// pair that follows.
												Integer.parseInt(value);
											}
											catch (NumberFormatException nfe) {
												_log.error("LOG_RTJCLIENT_MGR_EXCP7",
													LOG_INVALID_PORT,
													IACAT_JAVACLIENTMANAGER, value);
												// If the port after the server name is not numeric,
												// this Server entry is skipped. Its Http and Https
												// pairs are then read by the outer loop, which
												// ignores them.
												continue;
											}
											
											// This reads the pairs that follow a Server entry from
											// the shared tokenizer, so the outer loop resumes
											// after them. Reading stops at the first Https pair,
											// or at the end of the string. For example,
											// "Server=a:80&Http=8080&Https=8443" gives port 8080
											// when the connection is not secure, and 8443 when it
											// is.
											while (expressions.hasMoreTokens()) {
												evaluation = new StringTokenizer(expressions.nextToken(), RPManager.EQ);
												if (evaluation.hasMoreTokens()) {
													variable = evaluation.nextToken();
													if (evaluation.hasMoreTokens()) {
														value = evaluation.nextToken();
														// take the port matching the secureConnection setting
														if ((variable.equals(HTTP) && !secureConnection) ||
															(variable.equals(HTTPS) && secureConnection)) {
															try {
																port = Integer.parseInt(value);
															} catch (NumberFormatException nfe) {
																_log.error("LOG_RTJCLIENT_MGR_EXCP8", LOG_INVALID_PORT, IACAT_JAVACLIENTMANAGER, value);
																continue;
															}
														}
														else if (variable.equals(OFFLINE)) {
															// The offline setting is not used.
														}
														// The Https entry ends the settings of this server.
														if (variable.equals(HTTPS)) {
															break;
														}
													}
												}
											}
											// A port stays 0 when no Http or Https pair matches
											// the secureConnection setting. Such a server is
											// neither added nor marked as found, so the pruning
											// loop below drops it if it was listed before.
											if (port != 0) {
												// find the server info for the backup server
												RPServerInfo svrInfo=dispatchInfo.lookupServer(name, port);
												// if the server does not exist it has to be created
												if (svrInfo != null) {
													svrInfo.foundId=true;
												} else {									
													// A server listed by the primary but not yet known
													// becomes a new backup entry. foundId is set before
													// it is added, so the pruning pass keeps it.
													svrInfo = new RPServerInfo(dispatchInfo);
													svrInfo.server.setServerName(name);
													svrInfo.server.setPort(port);
													// Set foundId to true so this won't be thrown out
													svrInfo.foundId=true;
													dispatchInfo.addBackupServer(svrInfo);
												}
											}
										}
									}
								}
							}
						}
					}

					LinkedList backupServers = dispatchInfo.getBackupServers();
					int size = backupServers.size();
					// Removing an entry shifts the later ones down by one. Stepping i and size
					// back keeps the next entry from being skipped: with [a, b, c] and b removed,
					// c moves to index 1, and i is checked again.
					for (int i=0; i<size; i++) {
						if (((RPServerInfo)backupServers.get(i)).foundId==false) {
							backupServers.remove(i);
							// reset i since we are moving all items in array
							i--;
							size--;
						}
					}
				}

				// Mark the server connected to as online.
				RPServerInfo matchingServerInfo=dispatchInfo.lookupServer(requestInfo.server.getServerName(), requestInfo.server.getPort());
				// the dispatch info may not contain the server
				if (matchingServerInfo != null) {
					if (matchingServerInfo.online==false) {
							matchingServerInfo.online = true;
					}
				}

				// On login take the server's timeout unless the client set one
				if (requestInfo.forLogin && isTimeoutSetOnClient == false) {
					// The client-side timeout takes precedence. The server's value is copied only
					// when setTimeout was never called, since setTimeout is what sets
					// isTimeoutSetOnClient.
					timeout = connection.getTimeout();
				}
				break;
			case RPManager.SERVER_TIMEOUT:
			case RPManager.SERVER_OK:
			   // On a failed login, mark a known server as offline.
			   if (requestInfo.forLogin) {
				   matchingServerInfo=dispatchInfo.lookupServer(requestInfo.server.getServerName(), requestInfo.server.getPort());
				   if (matchingServerInfo != null) {
						matchingServerInfo.online = false;
				   }
				}
			   	break;
			case RPManager.SERVER_OFFLINE:
				// If the server we are trying to connect to is a known one,
				// mark it offline and reset its SSL session.
				matchingServerInfo=dispatchInfo.lookupServer(requestInfo.server.getServerName(), requestInfo.server.getPort());
				if (matchingServerInfo != null) {
					matchingServerInfo.online = false;
					matchingServerInfo.resetSSLSession();
				}

			default:
				break;
			}
		}
	}

	public void setIdleThreadTimeout(long mSecTimeout)
		throws RPRuntimeException
    {
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_SET_IDLE_THREAD_TIMEOUT",
				SET_IDLE_THREAD_TIMEOUT_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_IDLE_THREAD_TIMEOUT_ERR);
		}
		// The value is stored for pools created later and is also pushed into any pool that
		// already exists.
		idleThreadTimeout = mSecTimeout;
		if (asyncRequestThreadPool != null) {
			asyncRequestThreadPool.setKeepAliveTime(mSecTimeout);
		}
		if (syncRequestThreadPool != null) {
			syncRequestThreadPool.setKeepAliveTime(mSecTimeout);
		}
	}

    public void setLoginTimeout(float timeout)
    	throws RPRuntimeException
    {
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_LOGIN_TIMEOUT",
				SET_LOGIN_TIMEOUT_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_LOGIN_TIMEOUT_ERR);
		}
		if (timeout < 0) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_LOGIN_TIMEOUT2",
				SET_LOGIN_TIMEOUT_ERR2,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_LOGIN_TIMEOUT_ERR2);
		}
		// Seconds are converted to whole milliseconds and truncated; for example, 2.5 becomes 2500
		// and 0.0004 becomes 0. The same conversion applies to the timeout and polling-interval
		// setters.
		loginTimeout = (int)(timeout * 1000);
	}

	public void setPassword(String password)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_PASSWORD",
				SET_PASSWORD_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_PASSWORD_ERR);
		}
		this.password = password;
		return ;
	}

	// Set attribute that determines if a secure connection
	// will be made to the server or not.
	public void setSecureConnection(boolean secure)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_SECURE_CONNECTION",
				SET_SECURE_CONNECTION_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_SECURE_CONNECTION_ERR);
		}
		this.secureConnection = secure;
		return ;
	}

	public void setMaxQueueSize(int queueSize)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_MAX_QUEUE_SIZE",
				SET_MAX_QUEUE_SIZE_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_MAX_QUEUE_SIZE_ERR);
		}
		if (queueSize < 1) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_MAX_QUEUE_SIZE2",
				SET_MAX_QUEUE_SIZE_ERR2,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_MAX_QUEUE_SIZE_ERR2);
		}
		maxQueueSize = queueSize;
	}

	public void setMaxThreadPoolSize(int poolSize)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_MAX_THREADPOOL_SIZE",
				SET_MAX_THREADPOOL_SIZE_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_MAX_THREADPOOL_SIZE_ERR);
		}
		if (poolSize < 1) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_MAX_THREADPOOL_SIZE2",
				SET_MAX_THREADPOOL_SIZE_ERR2,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_MAX_THREADPOOL_SIZE_ERR2);
		}
		// The same size is applied to both pools, replacing the different async and sync defaults
		// of 10 and 30.
		maxAsyncNumberOfThreads = poolSize;
		maxSyncNumberOfThreads = poolSize;
		if (asyncRequestThreadPool != null) {
			asyncRequestThreadPool.setMaximumPoolSize(poolSize);
		}
		if (syncRequestThreadPool != null) {
			syncRequestThreadPool.setMaximumPoolSize(poolSize);
		}
	}

    public void setServerAvailabilityPollingInterval(float timeout)
    	throws RPRuntimeException
    {
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_SERVER_AVAILIBILITY_POLLING_INTERVAL",
				SET_SERVER_AVAILIBILITY_POLLING_INTERVAL_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_SERVER_AVAILIBILITY_POLLING_INTERVAL_ERR);
		}
		if (timeout < 0) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_SERVER_AVAILIBILITY_POLLING_INTERVAL2",
				SET_SERVER_AVAILIBILITY_POLLING_INTERVAL_ERR2,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_SERVER_AVAILIBILITY_POLLING_INTERVAL_ERR2);
		}
		// An interval of 0 disables the ping thread; see getRequestInfo.
		serverAvailabilityPollingInterval = (int)(timeout * 1000);
	}

	public void setServerName(String serverName)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error("LOG_RTJCLIENT_MGR_SET_SERVER_NAME",
				SET_SERVER_NAME_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_SERVER_NAME_ERR);
		}
		dispatchInfo.getPrimaryInfo().server.setServerName(serverName);
		return ;
	}

	public void setServerPort(int serverPort)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error("LOG_RTJCLIENT_MGR_SET_SERVER_PORT",
				SET_SERVER_PORT_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_SERVER_PORT_ERR);
		}
		dispatchInfo.getPrimaryInfo().server.setPort(serverPort);
		return ;
	}

    public void setTimeout(float timeout)
    	throws RPRuntimeException
    {
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_TIMEOUT",
				SET_TIMEOUT_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_TIMEOUT_ERR);
		}
		if (timeout < 0) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_TIMEOUT2",
				SET_TIMEOUT_ERR2,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_TIMEOUT_ERR2);
		}
		this.timeout = (int)(timeout * 1000);
		// This flag keeps login from replacing the timeout with the server's value.
		isTimeoutSetOnClient = true;
	}

	public void setUserName(String userName)
		throws RPRuntimeException
	{
		// check to see if the user has already logged in
		if (isLogin == true) {
			_log.error(
				"LOG_RTJCLIENT_MGR_SET_USERNAME",
				SET_USERNAME_ERR,
				IACAT_JAVACLIENTMANAGER);
			throw new RPRuntimeException(SET_USERNAME_ERR);
		}
		this.userName = userName;
		return ;
	}

	/*
	// ///////////////////////////////////////////////////////////////////////////
	// LOGGING CONFIGURATION //
	// ///////////////////////////////////////////////////////////////////////////
	*/
	// --// iACAT ID value. //--
	final static long IACAT_JAVACLIENTMANAGER = 4;

	static ILoggerCategory _log = LoggerFactory.getInstance(RPManager.class);

	static final String LOG1_MSG = "{0}";
	private static final String LOG_INVALID_ID = "Invalid dispatch group version: {0}";
	private static final String LOG_INVALID_PORT = "Invalid backup server port: {0}";
	private static final String LOG_SUCCESS = "Successfully logged to server {0}:{1}";
	private static final String LOG_FAILURE = "Unsuccessfully tried to log to server {0}:{1}";
	private static final String LOG_FAILURE_SERVER = "Unsuccessfully tried to log to server {0}:{1}. Error: {2}";
	private static final String LOG_DISPATCH_GROUP_CHANGED = "Dispatch group has changed: Dispatch group version {0}: {1}";
	private static final String LOG_LOGIN = "Called login for server {0}, backup {1}, with login timeout {2}, timeout {3}, polling interval {4}";
	
	private static final String LOG_LOGOUT = "Called logout";

	/*** error message strings ***/
	// messages for default offer error handling
	private static final String DEFAULT = "Default";
	private static final String GET_DEFAULT_OFFER_ERR = "getDefaultOffer cannot be called before login";
	private static final String GET_DEFAULT_OFFER_ERR2 = "getDefaultOffer cannot be called after sending requests";

	private static final String SET_BACKUP_SERVER_NAME_ERR = "setBackupServerName cannot be called after login";
	private static final String SET_BACKUP_SERVER_PORT_ERR = "setBackupServerPort cannot be called after login";

	private static final String SET_CAMPAIGN_PACKAGE_NAME_ERR = "setCampaignPackageName cannot be called after login";

	private static final String SET_DEFAULT_ATTRIBUTE_VALUE_ERR = "setDefaultAttributeValue cannot be called before login";
	private static final String SET_DEFAULT_ATTRIBUTE_VALUE_ERR2 = "setDefaultAttributeValue cannot be called after sending requests";
	
	private static final String SET_DEFAULT_OFFER_ATTRIBUTE_VALUE_ERR = "setDefaultOfferAttributeValue cannot be called before login";
	private static final String SET_DEFAULT_OFFER_ATTRIBUTE_VALUE_ERR2 = "setDefaultOfferAttributeValue cannot be called after sending requests";

	// dispatch info keys and separators
	static final String AND = "&";
	private static final String EQ = "=";
	private static final String DISPATCH_GROUP_VERSION = "DispatchGroupVersion";
	private static final String BACKUP_SERVER = "BackupServer";
	private static final String SERVER = "Server";
	private static final String DP = ":";
	private static final String HTTP = "Http";
	private static final String HTTPS = "Https";
	private static final String OFFLINE = "Offline";

	private static final String SET_TIMEOUT_ERR = "setTimeout cannot be called after login";
	private static final String SET_TIMEOUT_ERR2 = "setTimeout cannot be called with a negative value";

	private static final String SET_LOGIN_TIMEOUT_ERR = "setLoginTimeout cannot be called after login";
	private static final String SET_LOGIN_TIMEOUT_ERR2 = "setLoginTimeout cannot be called with a negative value";
	
	private static final String SET_PASSWORD_ERR = "setPassword cannot be called after login";
	private static final String SET_SECURE_CONNECTION_ERR = "setSecureConnection cannot be called after login";

private static final String SET_SERVER_AVAILIBILITY_POLLING_INTERVAL_ERR = "setServerAvailabilityPollingInterval cannot be called after login";
	private static final String SET_SERVER_AVAILIBILITY_POLLING_INTERVAL_ERR2 = "setServerAvailabilityPollingInterval cannot be called with a negative value";
	
	private static final String SET_SERVER_NAME_ERR = "setServerName cannot be called after login";
	private static final String SET_SERVER_PORT_ERR = "setServerPort cannot be called after login";

	private static final String SET_USERNAME_ERR = "setUserName cannot be called after login";
	private static final String NO_SERVER = "no valid server was defined using setServerName and setServerPort";

	private static final String SET_IDLE_THREAD_TIMEOUT_ERR = "setIdleThreadTimeout cannot be called after login";
	private static final String SET_MAX_QUEUE_SIZE_ERR = "setMaxQueueSize cannot be called after login";
	private static final String SET_MAX_QUEUE_SIZE_ERR2 = "setMaxQueueSize cannot be called with a negative or zero value";
	private static final String SET_MAX_THREADPOOL_SIZE_ERR = "setMaxThreadPoolSize cannot be called after login";
	private static final String SET_MAX_THREADPOOL_SIZE_ERR2 = "setMaxThreadPoolSize cannot be called with a negative or zero value";

}
