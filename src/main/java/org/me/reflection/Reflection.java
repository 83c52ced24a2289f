/*
 * Looks up declared methods by name fragment and calls them reflectively, logging and returning
 * null instead of throwing when a class, lookup or call fails.
 */
package org.me.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection
{
	/**
	 * Resolves the class by the object's runtime class name, so only that class's own declared
	 * methods are searched, not inherited ones.
	 */
	public static Method getMethodFromClass(Object theObkect, String theFunction)
	{
		return getMethodFromClass(theObkect.getClass().getName(), theFunction);
	}

	public static Method getMethodFromClass(String theClass, String theFunction)
	{
		Class<?> theClassObject = null;
		try
		{
			theClassObject = Class.forName(theClass);
		}
		catch(ClassNotFoundException e)
		{
			Log.d("Guardian", "ClassNotFoundException for " + theClass + "; Reason: " + e.getLocalizedMessage());
		}
		if(theClassObject != null)
		{
			for(Method theMethod : theClassObject.getDeclaredMethods())
			{
				String theName = theMethod.getName();
				// This is a case-sensitive substring match, and getDeclaredMethods has no
				// guaranteed order, so when several names contain theFunction any of them may be
				// returned.
				if(theName.contains(theFunction))
				{
					return theMethod;
				}
			}
			return null;
		}
		return null;
	}

	public static Object runMethodFromClass(String theClass, Method theFunction, Object... theParam)
	{
		Object theResult = null;
		try
		{
			// Passes the Class object as the target, which Method.invoke ignores for static
			// methods.
			theResult = runMethodFromClass(Class.forName(theClass), theFunction, theParam);
		}
		catch(ClassNotFoundException e)
		{
			Log.d("Guardian", "ClassNotFoundException for " + theClass + "; Reason: " + e.getLocalizedMessage());
		}
		return theResult;
	}

	public static Object runMethodFromClass(Object theTarget, Method theFunction, Object... theParam)
	{
		Object theResult = null;
		if(theFunction != null)
		{
			// Lets private methods be called too.
			theFunction.setAccessible(true);
			try
			{
				theResult = theFunction.invoke(theTarget, theParam);
			}
			catch(IllegalArgumentException e)
			{
				Log.d("Guardian", "IllegalArgumentException for ".concat(theFunction.getName()));
			}
			catch(IllegalAccessException e)
			{
				Log.d("Guardian", "IllegalAccessException for ".concat(theFunction.getName()));
			}
			catch(InvocationTargetException e)
			{
				Log.d("Guardian", "InvocationTargetException for " + theFunction.getName() + "; Reason: " + e.getLocalizedMessage());
			}
		}
		// Null also results from a void method or a null theFunction.
		return theResult;
	}
}
