/*
 * Collects a delete filter and its options, then sends the filter JSON, the collection, the
 * many-or-one flag and an option string map through the application's delete call. Filter, hint
 * and let values merge into their Documents across calls, and a repeated key replaces the earlier
 * value. Collation, comment and hintString are kept on a DeleteOptions and read back only during
 * serialization.
 */
package dev.selviren.remote.mongo.builders;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.DeleteOptions;

import dev.selviren.remote.mongo.DeleteResponse;
import dev.selviren.remote.mongo.MongoApplicationSupport;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

public class DeleteBuilder {

    private final MongoApplicationSupport application;
    private final String collection;
    private final DeleteOptions options;
    private Document filter;
    private Document hint;
    private Document variables;
    /**
     * Defaults to false, so only one matching document is targeted unless deleteMany(true) is
     * called.
     */
    private boolean deleteMany;

    public DeleteBuilder(MongoApplicationSupport application, String collection) {
        this.deleteMany = false;
        this.application = application;
        this.collection = collection;
        // With no filter calls the filter serializes as {}, which in MongoDB matches any document.
        this.filter = new Document();
        this.options = new DeleteOptions();
        this.hint = new Document();
        this.variables = new Document();
    }

    /**
     * Merges rather than replaces, so filter(a).filter(b) keeps the keys of both, with b winning
     * on shared keys.
     */
    public DeleteBuilder filter(Document filter) {
        this.filter.putAll(filter);
        return this;
    }

    public DeleteBuilder filter(String key, Object value) {
        this.filter.put(key, value);
        return this;
    }

    public DeleteBuilder deleteMany(boolean deleteMany) {
        this.deleteMany = deleteMany;
        return this;
    }

    public DeleteBuilder comment(String comment) {
        this.options.comment(comment);
        return this;
    }

    public DeleteBuilder hint(Document hint) {
        this.hint.putAll(hint);
        return this;
    }

    public DeleteBuilder hint(String key, Object value) {
        this.hint.put(key, value);
        return this;
    }

    public DeleteBuilder hintString(String hintString) {
        this.options.hintString(hintString);
        return this;
    }

    public DeleteBuilder let(Document variables) {
        this.variables.putAll(variables);
        return this;
    }

    public DeleteBuilder let(String key, Object value) {
        this.variables.put(key, value);
        return this;
    }

    public DeleteBuilder collation(Collation collation) {
        this.options.collation(collation);
        return this;
    }

    public DeleteResponse execute() {
        return application.delete(this.filter.toJson(), collection, deleteMany, serializeOptions());
    }

    /**
     * Unset settings are sent as null values rather than left out of the map; an empty hint or let
     * Document counts as unset, and the comment is read back from its BSON string form.
     */
    private Map<String, String> serializeOptions() {
        final Map<String, String> optionsMap = new HashMap<>();
        optionsMap.put("collation", options.getCollation() == null ? null : options.getCollation().asDocument().toJson());
        optionsMap.put("hintString", options.getHintString());
        optionsMap.put("hint", hint.isEmpty() ? null : hint.toJson());
        optionsMap.put("comment", options.getComment() == null ? null : options.getComment().asString().getValue());
        optionsMap.put("variables", variables.isEmpty() ? null : variables.toJson());
        return optionsMap;
    }
}
