/*
 * Builds an update. Filter, field values, hint and let variables merge into Documents across
 * calls; the other settings are kept on an UpdateOptions. execute wraps all collected field values
 * under one $set and sends the filter, the update, an option string map, the collection and the
 * many-or-one flag through the application's update call. Every key given to update() therefore
 * becomes a field assigned by $set.
 */
package dev.selviren.remote.mongo.builders;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.UpdateOptions;

import dev.selviren.remote.mongo.MongoApplicationSupport;
import dev.selviren.remote.mongo.UpdateResponse;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

public class UpdateBuilder {
    protected final MongoApplicationSupport application;

    private final String collection;
    private final UpdateOptions options;
    private Document filter;
    private Document update;
    private Document hint;
    private Document variables;
    /**
     * Left at the Java default of false, so only one matching document is updated unless
     * updateMany(true) is called.
     */
    private boolean updateMany;

    public UpdateBuilder(MongoApplicationSupport application, String collection) {
        this.application = application;
        this.collection = collection;
        this.update = new Document();
        this.options = new UpdateOptions();
        this.filter = new Document();
        this.hint = new Document();
        this.variables = new Document();
    }

    public UpdateBuilder filter(Document filter) {
        this.filter.putAll(filter);
        return this;
    }

    public UpdateBuilder filter(String key, Object value) {
        this.filter.put(key, value);
        return this;
    }

    /**
     * Merges into the pending field values, and a repeated key replaces the earlier value.
     */
    public UpdateBuilder update(Document update) {
        this.update.putAll(update);
        return this;
    }

    public UpdateBuilder update(String key, Object value) {
        this.update.put(key, value);
        return this;
    }

    public UpdateBuilder upsert(boolean upsert) {
        this.options.upsert(upsert);
        return this;
    }

    public UpdateBuilder updateMany(boolean updateMany) {
        this.updateMany = updateMany;
        return this;
    }

    public UpdateBuilder collation(Collation collation) {
        this.options.collation(collation);
        return this;
    }

    public UpdateBuilder bypassDocumentValidation(boolean bypassDocumentValidation) {
        this.options.bypassDocumentValidation(bypassDocumentValidation);
        return this;
    }

    public UpdateBuilder hint(Document hint) {
        this.hint.putAll(hint);
        return this;
    }

    public UpdateBuilder hint(String key, Object value) {
        this.hint.put(key, value);
        return this;
    }

    public UpdateBuilder hintString(String hintString) {
        this.options.hintString(hintString);
        return this;
    }

    public UpdateBuilder comment(String comment) {
        this.options.comment(comment);
        return this;
    }

    public UpdateBuilder let(Document variables) {
        this.variables.putAll(variables);
        return this;
    }

    public UpdateBuilder let(String key, Object value) {
        this.variables.put(key, value);
        return this;
    }

    public UpdateResponse execute() {
        // For example, update("status", "done").update("count", 2) sends {"$set": {"status":
        // "done", "count": 2}}.
        final Document updateDocument = new Document().append("$set", update);
        return application.update(this.filter.toJson(), updateDocument.toJson(), serializeOptions(), collection, updateMany);
    }

    /**
     * Upsert is always sent as true or false. An unset bypass flag, collation, hint string or
     * comment is sent as a null value rather than the text null, and an empty hint or let Document
     * also becomes null.
     */
    private Map<String, String> serializeOptions() {
        final Map<String, String> optionsMap = new HashMap<>();
        optionsMap.put("upsert", String.valueOf(options.isUpsert()));
        optionsMap.put("bypassDocumentValidation", options.getBypassDocumentValidation() == null ? null : String.valueOf(options.getBypassDocumentValidation()));
        optionsMap.put("collation", options.getCollation() == null ? null : options.getCollation().asDocument().toJson());
        optionsMap.put("hintString", options.getHintString());
        optionsMap.put("hint", hint.isEmpty() ? null : hint.toJson());
        optionsMap.put("comment", options.getComment() == null ? null : options.getComment().asString().getValue());
        optionsMap.put("variables", variables.isEmpty() ? null : variables.toJson());
        return optionsMap;
    }
}
