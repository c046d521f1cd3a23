/*
 * Maps string keys to lists of values and keeps keys in the order they were first added. A list is
 * created on the first add for its key and stays in the map, even when empty, until clean removes
 * the key.
 */
package com.CalreZa.KLNEKit.Utils

import java.util.LinkedHashMap

class KLArrayDictionary<T>
{
    private var storage = LinkedHashMap<String, MutableList<T>>()

    /**
     * Removes only the first element equal to value, and an unknown key does nothing.
     */
    fun remove(value:T, key:String)
    {
        val array = storage[key] ?: return
        var index = 0
        for (t in array)
        {
            if(t == value)
            {
                array.removeAt(index)
                break
            }
            index++
        }
        storage[key] = array
    }

    /**
     * Removes an element by position, and an index out of range leaves the list unchanged.
     */
    fun remove(value:Int, key:String)
    {
        val array = storage[key] ?: return
        if(array.size > value && value>=0)
        {
            array.removeAt(value)
        }
        storage[key] = array
    }

    fun add(value:T, key:String)
    {
        var array = storage[key]

        if(array == null)
        {
            array = mutableListOf()
        }

        array.add(value)
        storage[key] = array
    }

    /**
     * Returns the stored list itself, so changing that list changes the dictionary.
     */
    fun arrayForKey(key:String): MutableList<T>?
    {
        return storage[key]
    }

    fun clean(key:String)
    {
        storage.remove(key)
    }

    fun containsKey(key:String): Boolean
    {
        return storage.containsKey(key)
    }

    fun keys():List<String>
    {
        return storage.keys.toList()
    }

    fun update(array: MutableList<T>, key:String)
    {
        storage[key] = array
    }
}
