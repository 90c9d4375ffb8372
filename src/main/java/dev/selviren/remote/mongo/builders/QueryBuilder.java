/*
 * Builds a find query. Filter, projection, sort and hint merge into Documents across calls, and a
 * repeated key replaces the earlier value. Scalar options are put straight into a string map as
 * they are set. execute adds the three Documents to that map as JSON, then sends the filter JSON,
 * the map and the collection through the application's query call.
 */
package dev.selviren.remote.mongo.builders;

import com.mongodb.client.model.Collation;

import dev.selviren.remote.mongo.MongoApplicationSupport;
import dev.selviren.remote.mongo.QueryResponse;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

public class QueryBuilder {

    private final MongoApplicationSupport application;
    private final String collection;
    /**
     * Keys here are the option names the query call receives; setting the same option twice keeps
     * the last value.
     */
    private final Map<String, String> options;
    private Document filter;
    private Document sort;
    private Document projection;
    private Document hint;

    public QueryBuilder(MongoApplicationSupport application, String collection) {
        this.application = application;
        this.collection = collection;
        this.filter = new Document();
        this.options = new HashMap<>();
        this.sort = new Document();
        this.projection = new Document();
        this.hint = new Document();
    }

    public QueryBuilder filter(Document filter) {
        this.filter.putAll(filter);
        return this;
    }

    public QueryBuilder filter(String key, Object value) {
        this.filter.put(key, value);
        return this;
    }

    public QueryBuilder project(Document projection) {
        this.projection.putAll(projection);
        return this;
    }

    public QueryBuilder project(String key, Object value) {
        this.projection.put(key, value);
        return this;
    }

    public QueryBuilder sort(Document sort) {
        this.sort.putAll(sort);
        return this;
    }

    public QueryBuilder sort(String key, Object value) {
        this.sort.put(key, value);
        return this;
    }

    /**
     * Stored as decimal text, so limit(10) is sent as "10".
     */
    public QueryBuilder limit(long limit) {
        this.options.put("limit", String.valueOf(limit));
        return this;
    }

    public QueryBuilder skip(long skip) {
        this.options.put("skip", String.valueOf(skip));
        return this;
    }

    /**
     * The collation is turned into JSON now, so it must not be null.
     */
    public QueryBuilder collation(Collation collation) {
        this.options.put("collation", collation.asDocument().toJson());
        return this;
    }

    public QueryBuilder allowDiskUse(boolean allow) {
        this.options.put("allowDiskUse", String.valueOf(allow));
        return this;
    }

    public QueryBuilder batchSize(int batchSize) {
        this.options.put("batchSize", String.valueOf(batchSize));
        return this;
    }

    public QueryBuilder comment(String comment) {
        this.options.put("comment", comment);
        return this;
    }

    public QueryBuilder hint(Document hint) {
        this.hint.putAll(hint);
        return this;
    }

    public QueryBuilder hint(String key, Object value) {
        this.hint.put(key, value);
        return this;
    }

    public QueryBuilder hintString(String hintString) {
        this.options.put("hintString", hintString);
        return this;
    }

    public QueryBuilder maxTime(long maxTime) {
        this.options.put("maxTime", String.valueOf(maxTime));
        return this;
    }

    /**
     * Sort, projection and hint are always written, even when empty, so with no sort calls sort is
     * sent as "{}" rather than null. Each execute rewrites them from the current Documents into
     * the same map.
     */
    public QueryResponse execute() {
        this.options.put("sort", sort.toJson());
        this.options.put("projection", projection.toJson());
        this.options.put("hint", hint.toJson());
        return application.query(this.filter.toJson(), this.options, this.collection);
    }
}
