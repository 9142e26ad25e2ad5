/*
 * Lets a Gson instance reuse one adapter for a base class and every subtype of it. create answers
 * only for requested types whose raw class is assignable to the stored class; otherwise it returns
 * null, so Gson keeps asking its other factories. The adapter it returns writes through the shared
 * adapter unchanged, and on read it rejects any non-null value that is not of the requested raw
 * type.
 */
package c.g.b.c0.z;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

/**
 * Uses one adapter for every type assignable to a base class and checks that
 * read values are instances of the requested type.
 */
public final
class s implements TypeAdapterFactory {

    /**
     * Base class whose subtypes this factory serves, checked against each requested raw type.
     */
    public final Class e;
    /**
     * Shared adapter that every subtype delegates to, so one adapter's output must fit all
     * subtypes.
     */
    public final TypeAdapter f;

    public
    s(Class typeHierarchy, TypeAdapter adapter) {
        this.e = typeHierarchy;
        this.f = adapter;
    }

    @Override
    public <T2> TypeAdapter<T2> create(final Gson gson, TypeToken<T2> type) {
        final Class<? super T2> rawType = type.getRawType();

        if (!e.isAssignableFrom(rawType)) {
            return null;
        }

        return new TypeAdapter<T2>() {
            @Override
            public void write(JsonWriter out, T2 value) throws IOException {
                s.this.f.write(out, value);
            }
            @Override
            public T2 read(JsonReader in) throws IOException {
                T2 read = (T2) s.this.f.read(in);
                // Null passes through unchecked. For example, a request for Integer met with a
                // Double read fails here with both class names.
                if (read != null && !rawType.isInstance(read)) {
                    throw new JsonSyntaxException("Expected a " + rawType.getName()
                                + " but was " + read.getClass().getName());
                }

                return read;
            }
        };
    }

    @Override
    public String toString() {
        return "Factory[typeHierarchy=" + e.getName()
               + ",adapter=" + f
               + "]";
    }
}
