/*
 * Builds proxies for interfaces. Item proxies answer getters from a per-item map keyed by method
 * name, and provider proxies wrap a lazy stream of items. An item getter returns its stored value,
 * or computes one from a default method, a Value annotation or a generator and caches it when it
 * is not null. with and reset identify the targeted getter by running a method reference against a
 * recording proxy. On a provider they are chained onto the stream as peek stages, so they take
 * effect only as items are consumed.
 */
package dev.selviren.data;

import com.google.common.base.Defaults;

import dev.selviren.PumpoException;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.util.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.tuple.Pair;

public final class DataProxyFactory {

    private DataProxyFactory() {
    }

    /**
     * The item type is the first type argument that PROVIDER gives to DataProvider. Items are
     * created lazily, one per element consumed, up to limit. For example, 3 gives three fresh item
     * proxies, 0 gives an empty provider, and a negative limit makes Stream.limit throw.
     */
    @SuppressWarnings("unchecked")
    public static <DATA, PROVIDER extends DataProvider<DATA, PROVIDER>> PROVIDER generate(final Class<PROVIDER> clazz, final CoreAccessor core, final long limit) {
        final Class<DATA> itemClazz = (Class<DATA>) ReflectionUtils.getGenericType(clazz, DataProvider.class, 0);
        if (!itemClazz.isInterface()) {
            throw new IllegalArgumentException(String.format("Item class '%s' must be an interface.", itemClazz.getSimpleName()));
        }
        return fromStream(clazz, itemClazz, core, Stream.generate(() -> create(itemClazz, core)).limit(limit));
    }

    /**
     * The CSV header is checked here, while rows are converted only as the stream is consumed.
     * Each row's map becomes that item's stored values, so those getters return CSV data without
     * computing anything.
     */
    @SuppressWarnings("unchecked")
    public static <DATA, PROVIDER extends DataProvider<DATA, PROVIDER>> PROVIDER fromCsv(final Class<PROVIDER> clazz, final CoreAccessor core, final String csv) {
        final Class<DATA> itemClazz = (Class<DATA>) ReflectionUtils.getGenericType(clazz, DataProvider.class, 0);
        if (!itemClazz.isInterface()) {
            throw new IllegalArgumentException(String.format("Item class '%s' must be an interface.", itemClazz.getSimpleName()));
        }
        return fromStream(clazz, itemClazz, core, CsvHandler.parse(csv, itemClazz).map(t -> from(itemClazz, core, t)));
    }

    /**
     * Starts with no stored values, so every getter computes on its first call. A
     * ConcurrentHashMap cannot hold null values.
     */
    public static <DATA> DATA create(final Class<DATA> clazz, final CoreAccessor core) {
        return from(clazz, core, new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static <DATA> DATA from(final Class<DATA> clazz, final CoreAccessor core, final Map<String, Object> values) {
        if (!clazz.isInterface()) {
            throw new IllegalArgumentException("Data provider class must be an interface.");
        }
        return (DATA) Proxy.newProxyInstance(
                DataProxyFactory.class.getClassLoader(),
                new Class[]{clazz},
                new ItemProxyInvocationHandler<>(clazz, core, values));
    }

    @SuppressWarnings("unchecked")
    private static <DATA, PROVIDER extends DataProvider<DATA, PROVIDER>> PROVIDER fromStream(final Class<PROVIDER> clazz, final Class<DATA> itemClazz, final CoreAccessor core, final Stream<DATA> items) {
        if (!clazz.isInterface()) {
            throw new IllegalArgumentException("Data provider class must be an interface extending DataProvider.");
        }
        // The handler holds the stream and replaces it on each with and reset.
        return (PROVIDER) Proxy.newProxyInstance(
                DataProxyFactory.class.getClassLoader(),
                new Class[]{clazz},
                new DataProxyInvocationHandler<>(itemClazz, core, items));
    }

    /**
     * Any Throwable, including one thrown by the default method body itself, becomes a
     * PumpoException that carries only its message.
     */
    private static <TYPE> TYPE invokeDefaultMethod(final Object proxy, final Method method, final Object[] args) {
        try {
            return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
        } catch (final Throwable e) {
            throw new PumpoException(String.format("Error invoking method '%s#%s'. Error message: %s",
                    method.getDeclaringClass().getSimpleName(),
                    method.getName(),
                    e.getMessage()));
        }
    }

    /**
     * Takes the first source that yields a value, in this order: default method, Value on a Date
     * getter, Value on any getter, an annotation whose type carries Generator, and Generator on
     * the method. A default method therefore beats every annotation. Returns null when nothing
     * applies; for a primitive getter the proxy then throws NullPointerException on unboxing.
     */
    @SuppressWarnings("unchecked")
    private static Object computeValue(final CoreAccessor core, final Object proxy, final Method method, final Object[] args) {
        // A Date getter's Value text is parsed with Pattern as a DateTimeFormatter pattern, or as
        // ISO local date-time without one, then placed in the system default zone. Other Value
        // text goes through ConvertUtils, so Value("42") on an int getter gives 42. A null config
        // lookup leaves the Optional empty, and the search moves on to the generators.
        return Stream.<Supplier<Optional<?>>>of(
                () -> Optional.of(method).filter(Method::isDefault).map(m -> invokeDefaultMethod(proxy, method, args)),
                () -> Optional.of(method).filter(m -> Date.class.isAssignableFrom(m.getReturnType()) && m.isAnnotationPresent(Value.class))
                        .map(m -> Optional.ofNullable(m.getAnnotation(Pattern.class))
                                .map(p -> LocalDateTime.parse(resolveValue(m.getAnnotation(Value.class), core), DateTimeFormatter.ofPattern(p.value())))
                                .orElseGet(() -> LocalDateTime.parse(resolveValue(m.getAnnotation(Value.class), core))))
                        .map(ldt -> Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant())),
                () -> Optional.of(method).map(m -> m.getAnnotation(Value.class)).map(m -> resolveValue(m, core)).map(v -> ConvertUtils.convert(v, method.getReturnType())),
                () -> Optional.of(method).flatMap(m -> Arrays.stream(m.getAnnotations())
                                .filter(a -> a.annotationType().isAnnotationPresent(Generator.class))
                                .map(a -> {
                                    // For example, RandomLong carries
                                    // Generator(RandomLongGenerator.class), so a getter annotated
                                    // RandomLong(min = 1, max = 10) gets new
                                    // RandomLongGenerator(annotation, core).generate(). Only the
                                    // first such annotation counts, and the generator needs a
                                    // public constructor taking exactly that annotation type and
                                    // CoreAccessor.
                                    Class<? extends ValueGenerator> generator = a.annotationType().getAnnotation(Generator.class).value();
                                    try {
                                        return generator.getConstructor(a.annotationType(), CoreAccessor.class).newInstance(a, core).generate();
                                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
                                        throw new IllegalStateException(String.format("constructor 'public %s(%s annotation, CoreAccessor core) {...}' might be missing", generator.getSimpleName(), a.annotationType().getSimpleName()), e);
                                    }
                                })
                                .findFirst()),
                () -> Optional.of(method).map(m -> m.getAnnotation(Generator.class)).map(Generator::value).map(c -> {
                    // Generator placed on the method itself needs a public constructor that takes
                    // only CoreAccessor.
                    try {
                        return c.getConstructor(CoreAccessor.class).newInstance(core).generate();
                    } catch (InstantiationException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(String.format("constructor 'public %s(CoreAccessor core) {...}' might be missing", c.getSimpleName()), e);
                    }
                })
        ).map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElse(null);
    }

    private static String resolveValue(Value annotation, CoreAccessor core) {
        // With CONFIG_KEY the text is a key into core's configuration; otherwise the text is the
        // value itself.
        return annotation.type() == ValueType.CONFIG_KEY ? core.getConfig().get(annotation.value()) : annotation.value();
    }

    // Finds out which interface method the given method reference calls by applying it to a recording proxy.
    private static <DATA> Method getMethod(final Class<DATA> clazz, final Function<DATA, ?> invocation) {
        final List<Method> accumulator = new ArrayList<>();

        @SuppressWarnings("unchecked")
        final DATA proxy = (DATA) Proxy.newProxyInstance(
                MethodCapturingInvocationHandler.class.getClassLoader(),
                new Class[]{clazz},
                new MethodCapturingInvocationHandler<>(clazz, accumulator));
        // The recorder logs each interface method the function invokes, so Item::name logs name().
        invocation.apply(proxy);
        // Exactly one call is accepted: a lambda that calls no getter is rejected, and so is one
        // like i -> i.a() + i.b().
        if (accumulator.isEmpty()) {
            throw new IllegalArgumentException("Expected method reference but no interface method was called. Please pass Java 8+ method reference such as 'MyDataObject::myProperty'");
        }
        if (accumulator.size() > 1) {
            throw new IllegalArgumentException("Expected single method reference multiple interface methods were called. Please pass Java 8+ method reference such as 'MyDataObject::myProperty'");
        }
        return accumulator.iterator().next();
    }

    /**
     * Reads a CSV cell: the trimmed text is parsed by SimpleDateFormat, using Pattern or
     * yyyy-MM-dd'T'HH:mm:ss when there is none.
     */
    private static Date parseDate(final Method method, final String value) {
        try {
            return new SimpleDateFormat(Optional.ofNullable(method.getAnnotation(Pattern.class)).map(Pattern::value).orElse("yyyy-MM-dd'T'HH:mm:ss")).parse(value.trim());
        } catch (final ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Backs provider proxies, routing each call by the interface that declares the method.
     */
    private static class DataProxyInvocationHandler<DATA> implements InvocationHandler {
        private final Class<DATA> clazz;
        private final CoreAccessor core;
        /**
         * with and reset replace this with a longer peek chain. Because it is a Java stream, it
         * can be consumed only once, by stream() or by asCsv.
         */
        private Stream<DATA> items;

        private DataProxyInvocationHandler(final Class<DATA> clazz, final CoreAccessor core, final Stream<DATA> items) {
            this.clazz = clazz;
            this.core = core;
            this.items = items;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            if (CoreAccessor.class.equals(method.getDeclaringClass())) {
                return method.invoke(core, args);
            }
            if (CsvProvider.class.equals(method.getDeclaringClass())) {
                // Each call builds a new CsvHandler over the current stream, so asCsv consumes the
                // items.
                return method.invoke(new CsvHandler<>(clazz, items), args);
            }
            if (StreamProvider.class.equals(method.getDeclaringClass()) && "stream".equals(method.getName())) {
                return items;
            }
            if (DataProvider.class.equals(method.getDeclaringClass()) && "with".equals(method.getName()) && args.length == 2) {
                // Lazy per-item override. After with(Item::name, "x"), each item streamed later
                // gets "x" stored under name, which overwrites any cached value. getMethod
                // resolves the getter again for every item.
                items = items.peek(i -> ((ItemProxyInvocationHandler<?>) Proxy.getInvocationHandler(i)).values.put(getMethod(clazz, (Function<DATA, ?>) args[0]).getName(), args[1]));
                return proxy;
            }
            if (DataProvider.class.equals(method.getDeclaringClass()) && "reset".equals(method.getName()) && args.length == 1) {
                // Removing the entry makes the item recompute that getter on its next call. The
                // stages run in call order, so with followed by reset on the same getter leaves it
                // unset.
                items = items.peek(i -> ((ItemProxyInvocationHandler<?>) Proxy.getInvocationHandler(i)).values.remove(getMethod(clazz, (Function<DATA, ?>) args[0]).getName()));
                return proxy;
            }
            // Any other call ends here, including equals, hashCode and toString.
            throw new UnsupportedOperationException("not implemented yet");
        }
    }

    /**
     * Backs item proxies: the routing mirrors the provider handler, then falls back to the value
     * map.
     */
    private static class ItemProxyInvocationHandler<DATA> implements InvocationHandler {
        private final Class<DATA> clazz;
        private final CoreAccessor core;
        /**
         * Keyed by method name, so overloads and calls with different arguments share one entry.
         * The provider handler writes here directly.
         */
        protected final Map<String, Object> values;

        public ItemProxyInvocationHandler(final Class<DATA> clazz, final CoreAccessor core, final Map<String, Object> values) {
            this.clazz = clazz;
            this.core = core;
            this.values = values;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            if (CoreAccessor.class.equals(method.getDeclaringClass())) {
                return method.invoke(core, args);
            }
            if (CsvProvider.class.equals(method.getDeclaringClass())) {
                return method.invoke(new CsvHandler<>(clazz, Stream.of((DATA) proxy)), args);
            }
            if (StreamProvider.class.equals(method.getDeclaringClass()) && "stream".equals(method.getName())) {
                return Stream.of(proxy);
            }
            if (Overridable.class.equals(method.getDeclaringClass()) && "with".equals(method.getName()) && args.length == 2) {
                // Stored under the getter's name, so later calls return it without computing.
                values.put(getMethod(clazz, (Function<DATA, ?>) args[0]).getName(), args[1]);
                return proxy;
            }
            if (Overridable.class.equals(method.getDeclaringClass()) && "reset".equals(method.getName()) && args.length == 1) {
                values.remove(getMethod(clazz, (Function<DATA, ?>) args[0]).getName());
                return proxy;
            }
            if (values.containsKey(method.getName())) {
                return values.get(method.getName());
            }
            // computed outside computeIfAbsent: a default method's own getter calls write into the same map
            final Object value = computeValue(core, proxy, method, args);
            // Null results are not stored and are recomputed on every call. putIfAbsent keeps
            // whichever value reached the map first and returns it, so all callers see the same
            // value.
            final Object stored = value == null ? null : values.putIfAbsent(method.getName(), value);
            return stored == null ? value : stored;
        }
    }

    /**
     * Records each invoked method instead of running it, for getMethod.
     */
    private static class MethodCapturingInvocationHandler<DATA> implements InvocationHandler {
        private final Class<DATA> clazz;
        private final Collection<Method> accumulator;

        public MethodCapturingInvocationHandler(final Class<DATA> clazz, final Collection<Method> accumulator) {
            this.clazz = clazz;
            this.accumulator = accumulator;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            accumulator.add(method);
            // Returns zero or false for primitives and null otherwise, so a method reference to a
            // primitive getter can unbox the result without a NullPointerException.
            return Defaults.defaultValue(method.getReturnType());
        }
    }

    /**
     * Converts between item proxies and CSV text, with one column for each Name-annotated getter.
     */
    private static class CsvHandler<DATA> implements CsvProvider {
        private final Class<DATA> clazz;
        private final Stream<DATA> items;

        public CsvHandler(final Class<DATA> clazz, final Stream<DATA> items) {
            this.clazz = clazz;
            this.items = items;
        }

        @Override
        public String asCsv(final boolean withHeader) {
            // Each row calls the Name-annotated getters through the item proxy, so unset values
            // are computed and cached. Columns are sorted by Name.order; ties keep the order of
            // getMethods, which Java leaves unspecified.
            final String values = items.map(v -> Arrays.stream(clazz.getMethods())
                    .filter(m -> m.isAnnotationPresent(Name.class))
                    .sorted(Comparator.comparing(m -> m.getAnnotation(Name.class).order()))
                    .map(m -> {
                        try {
                            return Pair.of(m, m.invoke(v));
                        } catch (final IllegalAccessException | InvocationTargetException e) {
                            throw new IllegalStateException("Something went very wrong", e);
                        }
                    })
                    .map(p -> {
                        // Pattern is a date pattern for Date values and a String.format pattern
                        // otherwise, so Pattern("%.2f") turns 3.14159f into 3.14. Without Pattern,
                        // ConvertUtils produces the string.
                        if (p.getValue() instanceof Date && p.getKey().isAnnotationPresent(Pattern.class)) {
                            return new SimpleDateFormat(p.getKey().getAnnotation(Pattern.class).value()).format(p.getValue());
                        } else if (p.getKey().isAnnotationPresent(Pattern.class)) {
                            return String.format(p.getKey().getAnnotation(Pattern.class).value(), p.getValue());
                        } else return ConvertUtils.convert(p.getValue());
                    }).collect(Collectors.joining(","))).collect(Collectors.joining("\n"));
            // For example, columns id and code with one item give id,code\n1,a. With no items the
            // result is the header followed by \n.
            return withHeader ? (createHeader() + "\n" + values) : values;
        }

        private String createHeader() {
            return Arrays.stream(clazz.getMethods())
                    .filter(m -> m.isAnnotationPresent(Name.class))
                    .map(m -> m.getAnnotation(Name.class))
                    .sorted(Comparator.comparing(Name::order))
                    .map(Name::value)
                    .collect(Collectors.joining(","));
        }

        /**
         * The first row is the header. Its trimmed names are matched to Name values, and each data
         * row becomes a map from Java method name to converted value, so header Full Name on
         * fullName() gives the key fullName.
         */
        private static Stream<Map<String, Object>> parse(final String csv, final Class<?> clazz) {
            final String[] rows = csv.split("\n");
            // Two getters with the same Name value make toMap throw IllegalStateException.
            final Map<String, Method> nameMethodMap = Arrays.stream(clazz.getMethods()).filter(m -> m.isAnnotationPresent(Name.class)).collect(Collectors.toMap(m -> m.getAnnotation(Name.class).value(), m -> m));
            final Method[] methods = Arrays.stream(rows[0].split(","))
                    .map(String::trim)
                    .map(n -> {
                        final Method method = nameMethodMap.get(n);
                        if (method == null) {
                            throw new IllegalArgumentException(String.format("Could not find @Name(\"%s\") annotated method on %s", n, clazz.getSimpleName()));
                        }
                        return method;
                    })
                    .toArray(Method[]::new);
            // Cell i is converted to column i's return type, Date through parseDate and other
            // types through ConvertUtils on the trimmed text, so a trailing \r from CRLF input is
            // dropped. Each row needs a cell for every header column; split drops trailing empty
            // cells, so a,b,, yields only two.
            return Arrays.stream(rows, 1, rows.length)
                    .map(r -> r.split(","))
                    .map(r -> IntStream.range(0, methods.length).boxed().collect(Collectors.toMap(i -> methods[i].getName(), i -> Date.class.isAssignableFrom(methods[i].getReturnType()) ? parseDate(methods[i], r[i]) : ConvertUtils.convert(r[i].trim(), methods[i].getReturnType()))));
        }
    }
}
