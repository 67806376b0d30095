package com.quaretec.rpbean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Stores default names and values for attributes to return from the RightPoint server.
 */

class RPDefaultAttributeValues implements Serializable
{
    /**
     * Maps each package.event string to the RPResponse holding its default offers and attribute
     * values.
     */
    private HashMap packageEvents;        // contains default attribute values

    public RPDefaultAttributeValues()
    {
        packageEvents = new HashMap();
    }

    /**
     *  Retrieves the default attribute names for a given package.event and
     *  offer index.
     *  @param packageEvent Package.event in string format.
     *  @param offerIdx The offer index.
     *  @return String array of attribute names. If no events of the package.event
     *  string have been registered as having default values, or the offerIdx doesn't
     *  exist, returns null.
     */
    public String []getDefaultAttributeNames(String packageEvent, int offerIdx)
    {
        // A package.event with no registered defaults yields null rather than an exception.
        if(!packageEvents.containsKey(packageEvent))
            return null;

        RPResponse resp = (RPResponse)packageEvents.get(packageEvent);
        // Indexes at or past the offer count yield null; negative indexes are passed through
        // unchecked.
        if(resp.getOfferCount() <= offerIdx)
            return null;

        return resp.getAttributeNames(offerIdx);
    }

    /**
     *  Gets a default attribute value for a particular attribute in a
     *  particular offer.
     *  @param packageEvent Package.event in string format.
     *  @param attributeName The name of the desired attribute.
     *  @param offerIdx The index of the offer in which the attribute resides.
     *  @return The default attribute value, if it exists. If attributeName
     *  isn't found in the offer identified by offerIdx or offerIdx doesn't exist,
     *  returns null.
     */

    public String getDefaultAttributeValue(String packageEvent, String attributeName, int offerIdx)
    {
        if(!packageEvents.containsKey(packageEvent))
            return null;

        RPResponse resp = (RPResponse)packageEvents.get(packageEvent);
        if(resp.getOfferCount() <= offerIdx)
            return null;

        return resp.getAttributeValue(offerIdx, attributeName);
    }

    /**
     *  Gets the LinkedList of all the offers for the package.event string.
     *  @param packageEvent Package.event in string format.
     *  @return LinkedList of RPOffers for the package.event string, or null if
     *  no defaults have been registered for it.
     */

    public LinkedList getDefaultOffers(String packageEvent)
    {
        if(!packageEvents.containsKey(packageEvent))
            return null;

        return ((RPResponse)packageEvents.get(packageEvent)).getOffers();
    }

    /**
     *  Registers the default attribute value for the requested attribute in the
     *  offer identified by offerIdx.
     *  @param packageEvent Package.event in string format.
     *  @param attributeName The name of the desired attribute.
     *  @param attributeValue The value to return in attributeName if a value isn't returned
     *  from the RightPoint server.
     *  @param offerIdx The index of the offer in which attributeName resides.
     *  @throws ArrayIndexOutOfBoundsException If offerIdx is greater than the current number of offers.
     */

    public void setDefaultAttributeValue(String packageEvent, String attributeName, String attributeValue, int offerIdx)
        throws ArrayIndexOutOfBoundsException
    {
        RPResponse resp;

        boolean keyExists = false;
        if(packageEvents.containsKey(packageEvent))
        {
            // The entry is taken out while it is changed and put back at the end, so a failed
            // index check must restore it before throwing.
            resp = (RPResponse)packageEvents.remove(packageEvent);
            keyExists = true;
        }
        else
            resp = new RPResponse();

        // An index one past the last offer is allowed and appends a new offer; anything further
        // leaves a gap and is rejected. With 2 offers, index 2 appends and index 3 throws.
        if(resp.getOfferCount() < offerIdx)
        {
            if(keyExists)
                packageEvents.put(packageEvent, resp);
            throw new ArrayIndexOutOfBoundsException();
        }
        if(resp.getOfferCount() == offerIdx)
        {
            resp.addOffer();
        }
        resp.setAttributeValue(offerIdx, attributeName, attributeValue);
        packageEvents.put(packageEvent, resp);
    }

    /**
     *  Sets a RPResponse containing default values for offers and attribute names/values
     *  for the package.event identified in packageEvent.
     *  @param packageEvent Package.event in string format.
     *  @param defaultOffer RPResponse containing the offers and attribute names and values
     *  to return if the RightPoint server doesn't return a value.
     */

    public void setDefaultResponse(String packageEvent, RPResponse defaultOffer)
    {
        // Replaces any defaults already registered for this package.event, including ones built up
        // by setDefaultAttributeValue.
        packageEvents.put(packageEvent, defaultOffer);
    }

}
