/*
 * Holds two kinds of state: per-instance settings, the simulator flag and base URL, which are
 * parcelled, and process-wide statics, the application context and stored objects, which never
 * travel in a Parcel. getObject builds SDK classes by reflection and hands this factory to any
 * constructor that takes one.
 */
package core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the SDK's objects and carries the settings that SdkManager.init gave it. The settings
 * travel with the object when a merchant saves its instance state.
 */
public class ObjectFactory implements Parcelable {

    public static Context appContext;
    public static String simulatorMappingId = "SIMULATOR_MAPPING_ID";
    /**
     * A ConcurrentHashMap takes no null keys or values, so setObject with a null value throws
     * NullPointerException rather than clearing an entry. getStoredObject of a key that was never
     * set gives null.
     */
    private static final Map<String, Object> objects = new ConcurrentHashMap<>();

    private final boolean simulator;
    private final String baseUrl;

    public ObjectFactory(boolean simulator, String baseUrl) {
        this.simulator = simulator;
        this.baseUrl = baseUrl;
    }

    public static void setObject(String key, Object value) {
        objects.put(key, value);
    }

    public static Object getStoredObject(String key) {
        return objects.get(key);
    }

    public boolean isSimulator() {
        return simulator;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** A new instance of the class, built with this factory when its constructor takes one. */
    public <T> T getObject(Class<T> cls) {
        try {
            try {
                // Only public constructors are found, and one taking an ObjectFactory wins over a
                // no-argument one; any reflective failure of either becomes an
                // IllegalStateException.
                return cls.getConstructor(ObjectFactory.class).newInstance(this);
            } catch (NoSuchMethodException e) {
                return cls.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + cls.getName(), e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(simulator ? 1 : 0);
        dest.writeString(baseUrl);
    }

    public static final Creator<ObjectFactory> CREATOR = new Creator<ObjectFactory>() {
        @Override
        public ObjectFactory createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the int is read before the string,
            // the same order writeToParcel wrote them in.
            return new ObjectFactory(in.readInt() == 1, in.readString());
        }

        @Override
        public ObjectFactory[] newArray(int size) {
            return new ObjectFactory[size];
        }
    };
}
