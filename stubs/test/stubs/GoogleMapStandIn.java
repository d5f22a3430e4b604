package stubs;

import android.os.IBinder;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands for Google Play services' map renderer, which is not on this machine: the map an app gets
 * in OnMapReadyCallback.onMapReady, whose remote delegates (map, UI settings, markers, polylines,
 * camera and bitmap factories) only keep the calls made to them ("moveCamera(newLatLngZoom(...))",
 * "setPoints([...])"), answering with a camera at (0, 0), zoom 18.
 */
public final class GoogleMapStandIn implements InvocationHandler {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** A GoogleMap on this stand-in; the camera and bitmap factories are set up as MapsInitializer does. */
    public GoogleMap map() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzi.class));
        return new GoogleMap(proxy(IGoogleMapDelegate.class));
    }

    /** The calls made, in order. */
    public List<String> calls() { synchronized (calls) { return new ArrayList<>(calls); } }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(Object self, Method m, Object[] args) {
        StringBuilder call = new StringBuilder(m.getName()).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            Object a = args[i] instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) args[i]) : args[i];
            call.append(i > 0 ? ", " : "").append(a);
        }
        String text = call.append(')').toString();
        Class<?> r = m.getReturnType();
        if (m.getName().equals("asBinder") || r == IBinder.class) return null;
        if (!m.getName().equals("hashCode") && !m.getName().equals("toString")) calls.add(text);
        if (r == IObjectWrapper.class) return ObjectWrapper.wrap(text);
        if (r == CameraPosition.class) return new CameraPosition(new LatLng(0, 0), 18f, 0f, 0f);
        if (r.isInterface()) return proxy(r);
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r == long.class) return 0L;
        if (r == double.class) return 0d;
        if (r == String.class) return m.getName();
        return null;
    }
}
