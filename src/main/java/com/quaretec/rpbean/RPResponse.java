package com.quaretec.rpbean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
* <p>
* Use an RPResponse object to get at the offers returned by the server
* for a particular slot (event). Each offer is made up of one or
* more attributes (for example, the offer's ID, offer HTML message,
* etc.). The set of attributes for any given offer depend on the offer being
* delivered and differ from one offer to the next.
* <p>
* @see com.quaretec.rpbean.RPManager
* @see com.quaretec.rpbean.RPRequest
*/
public class RPResponse implements Serializable {

  /**
   * Package-private so RPRequest can set it directly. It is also set when default offers stand in
   * for a failed reply.
   */
  boolean success;

  private boolean defaultOffer;
  private LinkedList offers = new LinkedList();
  private String errorMessage;


  RPResponse() {
  }
  void addOffer() {
    // Each offer is an attribute map. RPRequest always writes attributes to the most recently
    // added offer.
    offers.add(new HashMap());
  }
  /**
  * <p>
  * Retrieves the attribute names for a particular offer.
  * <p>
  *
  * @param offerIndex index of the offer (starting from the top of the list with an index of 0).
  * @return attribute names for the offer.
  * @exception IndexOutOfBoundsException when the offerIndex is < 0 or >= the offer count.
  */
  public String[] getAttributeNames(int offerIndex) throws ArrayIndexOutOfBoundsException {
    // Name order follows HashMap iteration and is unspecified.
    String[] result = new String[((HashMap) offers.get(offerIndex)).size()];
    Iterator iterator = ((HashMap) offers.get(offerIndex)).keySet().iterator();
    int i = 0;
    while (iterator.hasNext())
      result[i++] = (String) iterator.next();
    return result;
  }
  /**
  * <p>
  * Retrieves the value for a particular attribute name of a particular
  * offer. Returns null if the name is unknown.
  * <p>
  *
  * @param offerIndex index of the offer (starting from the top of the list with an index of 0).
  * @param name name of the attribute.
  * @return value of the attribute name.
  * @exception IndexOutOfBoundsException when the offerIndex is < 0 or >= the offer count.
  */
  public String getAttributeValue(int offerIndex, String name) throws ArrayIndexOutOfBoundsException {
    // Returns null both for unknown names and for attributes the server sent with length zero,
    // since those are never stored.
    return (String) ((HashMap) offers.get(offerIndex)).get(name);
  }
  /**
  * <p>
  * Roughly the flip side of the success flag. Retrieves an error message string, indicating the cause of
  * the failure. Returns null if there was no error.
  * <p>
  *
  * @return error message.
  */
  public String getErrorMessage() {
    return errorMessage;
  }
  /**
  * <p>
  * Retrieves the count of offers for this response. Returns 0 for an empty list
  * of offers or if the event was not successful and there are no failover/default offers.
  * <p>
  *
  * @return count of offers for this response.
  */
  public int getOfferCount() {
    return offers.size();
  }
  LinkedList getOffers() {
    return offers;
  }
  /**
  * <p>
  * Returns true if the response consists of default offers (failover) and false otherwise.
  * <p>
  * @return true if the response consists of default offers (failover) and false otherwise.
  *
  */
  public boolean isDefaultOffer() {
    return defaultOffer;
  }
  /**
  * <p>
  * Retrieves the boolean of the request object's success.
  * <p>
  *
  * @return true if the server processed the event or default offers were supplied, false if not.
  */
  public boolean isSuccess() {
    return success;
  }
  void setAttributeValue(int offerIndex, String name, String value) throws ArrayIndexOutOfBoundsException {
    ((HashMap) offers.get(offerIndex)).put(name, value);
  }
  void setDefaultOffers(LinkedList aDefaultOffers) {
    defaultOffer = true;
    // The given list is stored, not copied, and isDefaultOffer reports true from here on.
    offers = aDefaultOffers;
  }
  void setErrorMessage(String msg) {
    errorMessage = msg;
  }

}
