// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import org.w3c.dom.Element;

/** Answers an IQ get/set addressed to the server, chosen by the element and namespace of the IQ's child. */
interface IqHandler {
    /** Returns the result's child XML ("" for an empty result), or null for service-unavailable. */
    String handle(ClientSession from, Element iq, Element child);
}
