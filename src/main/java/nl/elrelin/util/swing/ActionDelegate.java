package nl.elrelin.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles an action event by calling a method of a target object by name. The method must be
 * public and marked with {@link Action}; it takes either no argument or one, which receives the
 * source of the event.
 */
public final class ActionDelegate implements ActionListener {

	private Object target;
	private Method method;

	public ActionDelegate(Object target, String methodName) {
		this.target = target;
		// The method is looked up once, so a wrong name fails when the listener is created rather
		// than on the first event.
		this.method = findActionMethod(target.getClass(), methodName);
	}

	private static Method findActionMethod(Class<?> type, String methodName) {
		// getMethods yields only public methods, inherited ones included; among overloads the
		// first match in an unspecified order wins.
		for (Method candidate : type.getMethods()) {
			if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(Action.class) &&
					candidate.getParameterCount() <= 1) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No @Action method " + methodName + " in " + type.getName());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (method.getParameterCount() == 0) {
				method.invoke(target);
			} else {
				// The single parameter receives the event source, so its type must accept that
				// object.
				method.invoke(target, e.getSource());
			}
		} catch (InvocationTargetException ex) {
			// The method's own exception is rethrown unwrapped when unchecked, so it reaches the
			// event thread as thrown; checked ones are wrapped.
			Throwable cause = ex.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException ex) {
			// Can happen when the method's class is not public, even though the method is.
			throw new IllegalStateException("Cannot call " + method, ex);
		}
	}
}
