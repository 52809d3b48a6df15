/*
 * Keeps one process-wide list of data items behind static methods, so every caller shares the same
 * _DataList. Each method locks the list itself, and Add, Update and Remove reuse Get or
 * Remove(int) while already holding the lock, which works because Java monitors are re-entrant.
 * Items are matched by their Equals method, never by position, and null or IsEmpty items are
 * turned away before any lookup. Failures are logged and reported as 0, false or null instead of
 * being thrown.
 */
package com.torsavio.cloud;

import java.util.ArrayList;

public class DataManager
{
    /**
     * Static, so the list and its lock are shared by all callers and all instances.
     */
    protected static ArrayList<AbstractObject.IDataItem> _DataList = new ArrayList<AbstractObject.IDataItem>();
    protected DataManager()
    {
        try
        {
            // Each construction of a DataManager or a subclass empties the shared list, dropping
            // every item added before.
            _DataList.clear();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public static int DataCount()
    {
        try
        {
            synchronized (_DataList)
            {
                return _DataList.size();
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return 0;
        }
    }
    public static boolean Add(AbstractObject.IDataItem item)
    {
        try
        {
            if (item == null || item.IsEmpty())
                return false;
            synchronized (_DataList)
            {
                // Get runs under the same lock, so no other thread can add a matching item between
                // the check and the add; an item whose Equals matches a stored one is refused with
                // false.
                if (Get(item) == null)
                {
                    _DataList.add(item);// add new
                    return true;
                }
                else
                    return false;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }
    }
    public static boolean Update(AbstractObject.IDataItem item)
    {
        try
        {
            if (item == null || item.IsEmpty())
                return false;
            synchronized (_DataList)
            {
                // The stored item keeps its identity and takes the new values through Assign; an
                // item not yet in the list is not added, and false comes back.
                AbstractObject.IDataItem olditem = Get(item);
                if (olditem != null)
                {
                    olditem.Assign(item);
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

    public static AbstractObject.IDataItem Get(int nIndex)
    {
        try
        {
            synchronized (_DataList)
            {
                if (nIndex >= 0 && nIndex < _DataList.size())
                {
                    AbstractObject.IDataItem result = _DataList.get(nIndex);
                    // An index outside 0..size-1 and a null entry both give null, so callers
                    // cannot tell the two apart.
                    if (result != null)
                        return result;
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return null;
    }
    public static AbstractObject.IDataItem Get(AbstractObject.IDataItem item)
    {
        try
        {
            if (item == null || item.IsEmpty())
                return null;
            synchronized (_DataList)
            {
                for (int i = 0; i < _DataList.size(); i++)
                {
                    AbstractObject.IDataItem iterItem = _DataList.get(i);
                    if (iterItem != null && iterItem.Equals(item))
                        return iterItem;
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return null;
    }
    public static AbstractObject.IDataItem Remove(int nIndex)
    {
        try
        {
            synchronized (_DataList)
            {
                if (nIndex >= 0 && nIndex < _DataList.size())
                {
                    AbstractObject.IDataItem result = _DataList.get(nIndex);
                    _DataList.remove(nIndex);
                    return result;
                }
                else
                    return null;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return null;
        }
    }
    public static AbstractObject.IDataItem Remove(AbstractObject.IDataItem item)
    {
        try
        {
            if (item == null || item.IsEmpty())
                return null;
            synchronized (_DataList)
            {
                for (int i = 0; i < _DataList.size(); i++)
                {
                    AbstractObject.IDataItem iterItem = _DataList.get(i);
                    if (iterItem != null && iterItem.Equals(item))
                    {
                        // Only the first match is removed; Remove(i) re-enters the held lock and
                        // returns the removed item.
                        return Remove(i);
                    }
                }
                return null;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return null;
    }

}
