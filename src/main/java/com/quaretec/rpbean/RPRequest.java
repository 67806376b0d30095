package com.quaretec.rpbean;

import com.quaretec.rputil.RPUTF8URLEncoder;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
* <p>
* Use an RPRequest object to define and send an event to the server for
* evaluation based on promotional rules.
* <p>
* @see com.quaretec.rpbean.RPManager
*/
public class RPRequest implements Serializable {

  String eventName;
  HashMap data = new HashMap();
  /**
   * Every new request starts with the synchronous target. RPRequestAsync replaces it in its
   * constructor.
   */
  String target = TARGET;
  /**
   * After deserialization the manager is null, so sendRequest reports the no-manager error and
   * skips default offers until setManager is called again.
   */
  transient RPManager manager;      // marked transient to avoid serialization problems

  /**
   * Maximum length of the SessionId field, measured after URL encoding rather than on the raw
   * value.
   */
  static final int ROOTER_COOKIE_LEN = 100;
  private static final String NO_MANAGER = "no manager reference available for this request";
  private static final String BUSY_OFFLINE = "cannot communicate with server(s)";
  private static final String MANAGER_NOT_LOGGED_IN = "the manager is not logged in";
  private static final String NO_EVENT = "no event name defined for this request";

  private static final String PROCESS_EVENT = "/WebPoint/";
  private static final String ENCODING = ".wpt?Encoding=UTF-8&";
  private static final String PACKAGE = "Package=";
  private static final String EVENT = "Event=";
  private static final String FIELD = "&Field=";
  private static final String VALUE = "&Value=";
  private static final String ID = "Id";
  private static final String MALFORMED = "Malformed ProcessEventSize.wpt response";
  private static final String TE_SESSIONID = "SessionId";
  private static final String TOO_LONG = "The SessionId field is longer than the allowed 100 characters";


  private static final String TARGET = "ProcessEventSize";
  private static final String UNAVAILABLE = "[unavailable]";
  private static final String SLASHUNAVAILABLE = "/" + UNAVAILABLE;
  private static final String HTTP = "http://";
  private static final String HTTPS = "https://";

  private static final long IACAT_JAVACLIENTREQUEST = 0x8L;
  private static final long IACAT_TIMING = 0x10L;

  private static ILoggerCategory _log = LoggerFactory.getInstance(RPRequest.class);

  private static final String LOG_SUCCESS = "Successful response in {0} milliseconds for event {1}\nNumber of offers returned: {2}\nURL: {3}\nRetry: {4}\nContent Length: {5}";
  private static final String LOG_FAILURE = "Unsuccessful response in {0} milliseconds for event {1}\nURL: {2}\nRetry: {3}\nContent Length: {4}";
  private static final String LOG_ASYNC = "Queuing asynchronous request for event {0}";
  private static final String LOG_ERR = "Failed to send request for event {0}\nURL: {1}\nError: {2}";

  /**
  * <p>
  * Retrieves event data from the request object.
  * <p>
  *
  * @param fieldName name of the data field.
  * @return value of the data field.
  */
  public String getData(String fieldName) {
    return (String) data.get(fieldName);
  }
  /**
  * <p>
  * Retrieves the name of the event for this request object.
  * <p>
  *
  * @return name of the event.
  */
  public String getEventName() {
    return eventName;
  }
  /**
  * <p>
  * Retrieves the manager of this request object.
  * <p>
  *
  * @return manager that was used to communicate with the server.
  */
  public RPManager getManager() {
    return manager;
  }
  /**
  * <p>
  * Retrieves the target for this request object.
  * <p>
  *
  * @return target for this request object. The default target is ProcessEventSize.
  */
  public String getTarget() {
    return target;
  }
  /**
  * <p>
  * Sends an event synchronously to the server. The event's data also gets sent.
  * <p>
  *
  * @return Object containing a response of offers from the server.
  * @see com.quaretec.rpbean.RPResponse
  */
  public RPResponse sendRequest() {
    RPResponse response = new RPResponse();
    RPSocketConnection connection = null;
    String path = null;
    long startTime = 0;

    // startTime is only read by debug log statements, so leaving it at zero when debug is off does
    // no harm.
    if (_log.isDebugEnabled())
      startTime = System.currentTimeMillis();

    RPRequestInfo info = null;
    boolean retry = true;
    String url = null;
    String sessionId = null;
    boolean first = true;
    // Taken once before the loop, so every retry asks the manager with the same time.
    long currentTime = System.currentTimeMillis();

    // Loops only after an offline failure on a known server. Each pass hands the manager the
    // number of the server just tried.
    while (retry) {
      retry = false;
      boolean loggedInFailure = false;
      try {
        if (manager == null) throw new RPServerOKException(NO_MANAGER);
        // -1 on the first pass, when no server has been tried yet.
        int currentServer = -1;
        if (info != null && info.serverInfo != null)
          currentServer = info.serverInfo.serverNumber;
        info = manager.getRequestInfo(false, currentServer, currentTime);
        
        if (info == null)
          throw new RPServerOKException(MANAGER_NOT_LOGGED_IN);

        // If we don't know (for sure) what server is out there, mark it as bad
        if (info.server == null || info.server.isValid() == false) {
          // No usable server is known, so the offline handler logs and stops instead of retrying
          // on the same missing server.
          loggedInFailure = true;
          throw new RPServerOfflineException(BUSY_OFFLINE);
        }
        // Checked after the server check, so with no valid server the offline error is reported
        // rather than the missing event name.
        if (eventName == null || eventName.length() == 0)
          throw new RPServerOKException(NO_EVENT);

        // Compute path once since it is independent of the server
        if (path == null) {
          StringBuffer sb = new StringBuffer(RPManager.URL_BUFFER_SIZE);
          // The "/@user:password" prefix comes before the /WebPoint/ path. makeURL cuts everything
          // before /WebPoint/ when building the logged URL.
          sb.append("/@");
          sb.append(RPUTF8URLEncoder.encode(info.userName));
          sb.append(":");
          sb.append(RPUTF8URLEncoder.encode(info.password));
          // /WebPoint/$(target).wpt?Encoding=UTF-8&Package=$(package)&Event=$(event)&Field=$(name1)&Value=$(value1)...
          sb.append(PROCESS_EVENT);
          sb.append(RPUTF8URLEncoder.encode(target));
          sb.append(ENCODING);
          if (info.campaignPackageName != null) {
            sb.append(PACKAGE);
            sb.append(RPUTF8URLEncoder.encode(info.campaignPackageName));
            sb.append("&");
          }

          sb.append(EVENT);
          sb.append(RPUTF8URLEncoder.encode(eventName));

          // Field/Value pairs follow HashMap iteration order, which is unspecified. SessionId, if
          // present, is sent here as an ordinary field too.
          Set set = data.entrySet();
          Iterator iterator = set.iterator();
          while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();
            sb.append(FIELD);
            sb.append(RPUTF8URLEncoder.encode((String) pairs.getKey()));
            sb.append(VALUE);
            sb.append(RPUTF8URLEncoder.encode((String) pairs.getValue()));
          }

          path = sb.toString();
        }
        // Compute session id once since it is independent of the server
        if (sessionId == null) {
          String s = (String) data.get(TE_SESSIONID);
          if (s != null) {
            sessionId = RPUTF8URLEncoder.encode(s);
            // The limit applies to the encoded value, so the encoded form must fit in
            // ROOTER_COOKIE_LEN.
            if (sessionId.length() > RPRequest.ROOTER_COOKIE_LEN)
              throw new RPServerOKException(TOO_LONG);
          }
        }

        // Make standard request and get result (throw if format invalid)
        connection = RPSocketConnection.getInstance(info, path, sessionId);
        String contents = connection.getContents();

        // The output is a sequence of "|" separated items:
        // "Id|" starts a new offer,
        // NAME "|" LEN "|" VALUE sets an attribute of the last offer.

        int pos = 0;
        // Example: "Id|Name|3|abcId|" gives offer 0 with Name="abc" and then an empty offer 1.
        // Text after the last '|' is ignored.
        for (;;) {
          int end = contents.indexOf('|', pos);
          if (end == -1)
            break;

          String name = contents.substring(pos, end);
          pos = end + 1;
          // An empty name comes from two adjacent separators, as in "||".
          if (name.length() == 0)
            throw new RPServerOKException(MALFORMED);

          else if (name.equals(ID)) {
            response.addOffer();
          }
          else {
            end = contents.indexOf('|', pos);
            if (end == -1)
              throw new RPServerOKException(MALFORMED);

            String s = contents.substring(pos, end);
            pos = end + 1;
            int valueLen;
            try {
              valueLen = Integer.parseInt(s);
            }
            catch (NumberFormatException be) {
              throw new RPServerOKException(MALFORMED);
            }
            // A zero length stores nothing, so that attribute reads back as null. This case is
            // also accepted before any offer exists.
            if (valueLen == 0)
              continue;

            // The value is read by length, not up to a separator, so it may itself contain '|'.
            if (contents.length() < pos + valueLen)
              throw new RPServerOKException(MALFORMED);

            String value = contents.substring(pos, pos + valueLen);
            pos += valueLen;
            // An attribute that arrives before any "Id" has no offer to belong to.
            if (response.getOfferCount() <= 0)
              throw new RPServerOKException(MALFORMED);

            response.setAttributeValue(response.getOfferCount() - 1, name, value);
          }
        }
        // Set only after the whole body has parsed. Any exception above leaves success false.
        response.success = true;

        if (_log.isDebugEnabled()) {
          url = makeURL(info, path);
          long endTime = System.currentTimeMillis();
          _log.debug("LOG_RTJCLIENT_REQ_DBGTRACE", LOG_SUCCESS, IACAT_TIMING,
            new Object[] { new Long(endTime - startTime), eventName, Integer.toString(response.getOfferCount()), url, first ? Boolean.FALSE : Boolean.TRUE, connection == null ? UNAVAILABLE : new Integer(connection.getContentLength()) });
        }
      }
      catch (RPServerOfflineException e) {
        // re-send request to another server unless no valid server is known
        if (loggedInFailure) {
          String errorMsg = RPServerException.describe(e);
          response.setErrorMessage(errorMsg);
          
          if (url == null)
            url = makeURL(info, path);
          _log.warn("LOG_RTJCLIENT_REQ_EXCP1", LOG_ERR, IACAT_JAVACLIENTREQUEST,
            eventName, url, errorMsg);
        }
        else {
          // Rebuilt on each failing pass so the log names the server that just failed, not an
          // earlier one.
          url = makeURL(info, path);

          if (_log.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            _log.debug("LOG_RTJCLIENT_REQ_DBGTRACE", LOG_FAILURE, IACAT_TIMING,
              new Long(endTime - startTime), eventName, url, first ? Boolean.FALSE : Boolean.TRUE, connection == null ? UNAVAILABLE : new Integer(connection.getContentLength()));
          }

          if (manager != null)
            manager.setDispatchInfo(RPManager.SERVER_OFFLINE, info, null);
        }
        // Only a failure on a real server, which has just been reported offline, leads to another
        // pass.
        retry = !loggedInFailure;
      }
      catch (RPServerTimeoutException e) {
        // No retry after a timeout
        String errorMsg = RPServerException.describe(e);
        response.setErrorMessage(errorMsg);

        url = makeURL(info, path);
        _log.warn("LOG_RTJCLIENT_REQ_EXCP2", LOG_ERR, IACAT_JAVACLIENTREQUEST,
          eventName, url, errorMsg);

        if (_log.isDebugEnabled()) {
          long endTime = System.currentTimeMillis();
          _log.debug("LOG_RTJCLIENT_REQ_DBGTRACE", LOG_FAILURE, IACAT_TIMING,
            new Long(endTime - startTime), eventName, url, first ? Boolean.FALSE : Boolean.TRUE);
        }

        if (manager != null)
          manager.setDispatchInfo(RPManager.SERVER_TIMEOUT, info, null);
      }
      catch (RPServerOKException e) {
        String errorMsg = RPServerException.describe(e);
        response.setErrorMessage(errorMsg);

        url = makeURL(info, path);
        _log.warn("LOG_RTJCLIENT_REQ_EXCP3", LOG_ERR, IACAT_JAVACLIENTREQUEST,
          eventName, url, errorMsg);

        if (_log.isDebugEnabled()) {
          long endTime = System.currentTimeMillis();
          _log.debug("LOG_RTJCLIENT_REQ_DBGTRACE", LOG_FAILURE, IACAT_TIMING,
            new Long(endTime - startTime), eventName, url, first ? Boolean.FALSE : Boolean.TRUE);
        }

        // Request or reply errors report the server itself as OK, so it is not taken out of
        // rotation.
        if (manager != null)
          manager.setDispatchInfo(RPManager.SERVER_OK, info, null);
      }
      catch (Exception e) {
        String errorMsg = RPServerException.describe(e);
        response.setErrorMessage(errorMsg);

        url = makeURL(info, path);
        _log.error("LOG_RTJCLIENT_REQ_EXCP5", LOG_ERR, IACAT_JAVACLIENTREQUEST,
          eventName, url, errorMsg);

        if (_log.isDebugEnabled()) {
          long endTime = System.currentTimeMillis();
          _log.debug("LOG_RTJCLIENT_REQ_DBGTRACE", LOG_FAILURE, IACAT_TIMING,
            new Long(endTime - startTime), eventName, url, first ? Boolean.FALSE : Boolean.TRUE);
        }
      }
      // Later passes are logged with Retry=true.
      first = false;
    }

    if (response.isSuccess() && manager != null) {
      // Only success passes the connection on. Failure paths pass null.
      manager.setDispatchInfo(RPManager.SERVER_SUCCESS, info, connection);
    }
    else {
      // fall back to the manager's default offers, if any
      if (manager != null && eventName != null && eventName.length() > 0) {
        LinkedList defaultOffers = manager.getDefaultOffers(eventName);
        if (defaultOffers != null && defaultOffers.size() > 0) {
          // Default offers make the response report success, but the error message from the failed
          // attempt stays set.
          response.success = true;
          response.setDefaultOffers(defaultOffers);
        }
      }
    }
    return response;
  }
  
  /*
    Make the url
  */
  private String makeURL(RPRequestInfo reqInfo, String path){
    // create url string for logging; the credentials are left out
    if (path != null && path.startsWith("/@")) {
      int start = path.indexOf(PROCESS_EVENT);
      if (start != -1)
        path = path.substring(start);
    }
    // Without a valid server the result is the sentinel plus the path, e.g.
    // "[unavailable]/WebPoint/ProcessEventSize.wpt?...".
    if (reqInfo == null || reqInfo.server == null || reqInfo.server.isValid() == false) {
      // without a valid server, put the sentinel in front of the path
      if (path == null)
        return UNAVAILABLE;
      return UNAVAILABLE + path;
    }

    // The extra 30 characters leave room for scheme, host and port. The buffer grows if more is
    // needed.
    StringBuffer sb = new StringBuffer((path != null ? path.length() : 0) + 30);
    if (reqInfo.secureConnection)
      sb.append(HTTPS);
    else
      sb.append(HTTP);
    sb.append(reqInfo.server.getServerName());
    sb.append(':');
    sb.append(reqInfo.server.getPort());
    if (path != null)
      sb.append(path);
    else
      sb.append(SLASHUNAVAILABLE);
    return sb.toString();

  }
  /**
  * <p>
  * Sends an event asynchronously to the server. The event's data also gets sent.
  * <p>
  */
  public void sendRequestAsync() {

    RPRequestAsync async = new RPRequestAsync();
    async.eventName = eventName;
    // The queued copy shares this data map, so setData calls made before it runs change what it
    // sends.
    async.data = data;
    async.manager = manager;
    // An unchanged target is not copied, so the async request keeps its own "SendEvent" default.
    if (target != TARGET)
      async.target = target;
    
    if (_log.isDebugEnabled())
      _log.debug("LOG_RTJCLIENT_REQ_ASYNC", LOG_ASYNC, IACAT_JAVACLIENTREQUEST,
        eventName);
    
    // Unlike sendRequest, a null manager fails here with NullPointerException.
    manager.addAsyncRequest(async);
  }
  /**
  * <p>
  * Sets an event data field and value for an RPRequest object.
  * <p>
  *
  * @param fieldName name of the data field.
  * @param fieldValue value of the data field.
  */
  public void setData(String fieldName, String fieldValue) {
    data.put(fieldName, fieldValue);
  }
  /**
  * <p>
  * Sets the name of the event for an RPRequest object.
  * <p>
  *
  * @param name name of the event.
  */
  public void setEventName(String name) {
    eventName = name;
  }
  /**
  * <p>
  * Sets the manager for an RPRequest object.
  * <p>
  *
  * @param mgr manager of this request object.
  */
  public void setManager(RPManager mgr) {
    manager = mgr;
    
    if (manager != null) {
      manager.hasRequests();
    }
    
  }
  /**
  * <p>
  * Sets the target for an RPRequest object.
  * <p>
  *
  * @param targ target for this request object. The default target is ProcessEventSize.
  */
  public void setTarget(String targ) {
    target = targ;
  }

}
