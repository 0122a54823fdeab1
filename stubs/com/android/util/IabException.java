// Replacement for the in-app billing helper's IabException (outside code, not served): the checked
// exception that the inventory and product queries declare.
package com.android.util;

public class IabException extends Exception {
}
