/*
 * Calls that fill arrays, like glGenTextures, leave them unchanged, unlike OpenGL ES, which writes
 * into them.
 */
package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stand-in for the device's OpenGL ES, which the host here lacks: a GL10, GL11 and
 * GL11ExtensionPack that draws nothing and answers every call with zero, false, "" or null.
 */
public final class GLStandIn {
	private GLStandIn() {
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GLStandIn.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, (proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return false;
					if (type == int.class) return 0;
					if (type == float.class) return 0f;
					if (type == long.class) return 0L;
					if (type == String.class) return "";
					if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
					if (method.getName().equals("equals")) return proxy == args[0];
					return null;
				});
	}
}
