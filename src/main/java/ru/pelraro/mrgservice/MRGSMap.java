package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Удобный класс для работы с JSON-объектами
 */
public class MRGSMap extends HashMap<Object, Object> {

	private static final long serialVersionUID = 1L;
	
	public MRGSMap() {
		super();
	}
	
	public MRGSMap(MRGSMap map) {
		// This is a shallow copy: nested maps and lists are shared with the source.
		super();
		putAll(map);
	}
	
	public MRGSMap(Object key, Object value) {
		super();
		put(key, value);
	}
	
	/**
	 * Добавление объекта в пару ключ—значение
	 * 
	 * @param	key		ключ
	 * @param	value	значение
	 */
	public MRGSMap addObject(Object key, Object value) {
		
		// A null value is skipped, so an existing entry stays as it was. setObject stores the null
		// instead.
		if (value != null)
			put(key, value);
		
		return this;
	}

	/**
	 * Добавление объекта в пару ключ—значение
	 *
	 * @param	key		ключ
	 * @param	value	значение
	 */
	public MRGSMap setObject(Object key, Object value) {

		put(key, value);

		return this;
	}
	
	/**
	 * Добавление объектов парами ключ—значение
	 * 
	 * @param	objectsAndKeys	парами ключ—значение
	 */
	public MRGSMap addWithKeysAndObjects(Object... objectsAndKeys) {
		
		// Keys and values alternate. With an odd count the last key maps to null. A null key is
		// dropped together with its value.
		for (int i = 0; i < objectsAndKeys.length; i += 2) {
			
			Object key = null, value = null;
			
			key = objectsAndKeys[i];
			
			if (objectsAndKeys.length > i + 1)
				value = objectsAndKeys[i + 1];
			
			if (key != null)
				put(key, value);
		}
		
		return this;
	}
	
	/**
	 * Аналогично функции get()
	 * 
	 * @param	key		ключ
	 */
	public Object valueForKey(Object key) {
		return get(key);
	}
	
	/**
	 * Аналогично функции get()
	 * 
	 * @param	key		ключ
	 */
	public Object objectForKey(Object key) {
		return get(key);
	}
	
	/**
	 * Аналогично функции get(), только в случае, если найденное значение - LinkedHashMap, то 
	 * оно приводится к MRGSMap, а если ArrayList - то в MRGSList
	 * 
	 * @param	key		ключ
	 */
	@Override
	public Object get(Object key) {
		// A stored LinkedHashMap or ArrayList is copied shallowly into a new wrapper on every
		// call. Writes to the result never reach the stored value. An MRGSMap is not a
		// LinkedHashMap, so it is returned as is.
		Object object = super.get(key);
		
		if(object instanceof LinkedHashMap) {
			MRGSMap m = new MRGSMap();
			m.putAll((LinkedHashMap)object);
			return m;
		} else if(object instanceof ArrayList<?>) {
			MRGSList l = new MRGSList();
			l.addAll((ArrayList<?>)object);
			return l;
		}
		
		return object;
	}

	/**
	 * Аналогично функции get(Object) с добавлением значения по умолчанию.
	 *
	 * @param   key             ключ.
     * @param   defaultObject   значение по умолчанию.
	 */
	public Object get(Object key, Object defaultObject) {
		Object object = super.get(key);

		if(object != null && object instanceof LinkedHashMap) {
			MRGSMap m = new MRGSMap();
			m.putAll((LinkedHashMap)object);
			return m;
		} else if (object != null && object instanceof ArrayList<?>) {
			MRGSList l = new MRGSList();
			l.addAll((ArrayList<?>)object);
			return l;
		}

		// A missing key and a stored null both give defaultObject.
		return (object != null) ? object : defaultObject;
	}

    /**
     * Возвращает значение ключа, переданного в качестве аргумента. Поиск
     * ключа можно уточнить добавив в запрос названия его родительских ключей.
     * Например, пусть json содержит такую структуру (на псевдо-языке)
     * {
     *   "one" : {
     *      "two" : {
     *           "three" : "value"
     *       }
     *   }
     * }
     *
     * Тогда в вызов getFromPath нужно передать такие ключи (цепочкой от оного
     * к другому по мере вложенности): one.two.three
     *
     * @param keys Массив ключей, определяющих путь. Каждый следующий ключ является дочерним
     * для предыдущего.
     */
    public Object getFromPath(Object... keys) {

        // The walk stops at the first missing or non-map value and returns it. For {"one": 5}, the
        // keys "one", "two" return 5, not null. No keys return null.
        MRGSMap obj = this;
        Object result = null;
        for (int i=0; i< keys.length; i++ ) {

            result = obj.get(keys[i]);
            if (result==null || result instanceof MRGSMap == false) {
                break;
            }
            obj = (MRGSMap) result;
        }
        return  result;
    }

	/**
	 * Преобразует содержимое в JSON-строку.
	 * 
	 * @return	JSON
	 */
	public String asJsonString() {
		return MRGSJson.stringWithMap(this);
	}

}
