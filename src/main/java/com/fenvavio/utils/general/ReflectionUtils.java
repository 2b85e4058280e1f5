package com.fenvavio.utils.general;

import java.lang.reflect.Field;

/**
 * Reads fields that a class does not expose.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * The value in target of the field of that name declared by the class (whatever its access), or
	 * null (logged) when there is no such field.
	 */
	public static Object getField(Class<?> declaringClass, Object target, String name) {
		try {
			Field field = declaringClass.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException | RuntimeException e) {
			Reporter.log(e);
			return null;
		}
	}
}
