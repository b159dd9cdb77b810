/*
 * Base class that gives each subclass a public forDeselect flag, false by default.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

public class BaseModel {
    public boolean forDeselect;
}
