/*
 * Configures one database command and sends it through the application's command call: create or
 * drop a collection, list collections, drop the database, or create or drop an index. Each
 * selector overwrites the command type, so the last one called wins. Fields set by earlier
 * selectors, such as collection, new index or options, are not cleared and go along with the later
 * command. execute always passes every argument whatever the command, including the index options
 * as a string map and the drop-index max time in milliseconds.
 */
package dev.selviren.remote.mongo.builders;

import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.IndexOptions;

import dev.selviren.remote.mongo.CommandResponse;
import dev.selviren.remote.mongo.MongoApplicationSupport;
import dev.selviren.remote.mongo.enums.CommandType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

public class CommandBuilder {

    private final MongoApplicationSupport application;
    /**
     * Stays null until a selector is called, and execute then passes null as the command type.
     */
    private CommandType commandType;
    private String collection;
    private String newIndex;
    private String indexName;
    private IndexOptions options;
    private DropIndexOptions dropIndexOptions;

    /**
     * Default option objects let execute serialize options even when no index command was
     * configured.
     */
    public CommandBuilder(MongoApplicationSupport application) {
        this.application = application;
        options = new IndexOptions();
        dropIndexOptions = new DropIndexOptions();
    }

    public CommandBuilder createCollection(String collection) {
        this.commandType = CommandType.CREATE_COLLECTION;
        this.collection = collection;
        return this;
    }

    public CommandBuilder dropCollection(String collection) {
        this.commandType = CommandType.DROP_COLLECTION;
        this.collection = collection;
        return this;
    }

    public CommandBuilder listCollections() {
        this.commandType = CommandType.LIST_COLLECTION;
        return this;
    }

    public CommandBuilder dropDatabase() {
        this.commandType = CommandType.DROP_DATABASE;
        return this;
    }

    /**
     * The index keys are turned into JSON here, so later edits to newIndex are not sent; options
     * replaces the defaults and must not be null, since execute reads its getters.
     */
    public CommandBuilder createIndex(String collection, Document newIndex, IndexOptions options) {
        this.commandType = CommandType.CREATE_INDEX;
        this.collection = collection;
        this.newIndex = newIndex.toJson();
        this.options = options;
        return this;
    }

    /**
     * dropIndexOptions must not be null, because execute reads its max time.
     */
    public CommandBuilder dropIndex(String collection, String indexName, DropIndexOptions dropIndexOptions) {
        this.commandType = CommandType.DROP_INDEX;
        this.collection = collection;
        this.indexName = indexName;
        this.dropIndexOptions = dropIndexOptions;
        return this;
    }

    public CommandResponse execute() {
        // The max time is converted to milliseconds here; with default DropIndexOptions it is 0.
        return application.command(commandType, collection, newIndex, serializeOptions(), indexName, dropIndexOptions.getMaxTime(TimeUnit.MILLISECONDS));
    }

    /**
     * Every IndexOptions field is written under a fixed key. Unset boxed numbers and flags pass
     * through String.valueOf(Object), so an unset bits value is sent as the text null. Unset
     * nested documents such as collation or weights are sent as real null values, and set ones as
     * their JSON.
     */
    private Map<String, String> serializeOptions() {
        final Map<String, String> optionsMap = new HashMap<>();
        optionsMap.put("background", String.valueOf(options.isBackground()));
        optionsMap.put("unique", String.valueOf(options.isUnique()));
        optionsMap.put("hidden", String.valueOf(options.isHidden()));
        optionsMap.put("sparse", String.valueOf(options.isSparse()));
        optionsMap.put("name", options.getName());
        optionsMap.put("defaultLanguage", options.getDefaultLanguage());
        optionsMap.put("collation", options.getCollation() == null ? null : options.getCollation().asDocument().toJson());
        optionsMap.put("languageOverride", options.getLanguageOverride());
        optionsMap.put("bits", String.valueOf(options.getBits()));
        optionsMap.put("partialFilterExpression", options.getPartialFilterExpression() == null ? null : options.getPartialFilterExpression().toBsonDocument().toJson());
        optionsMap.put("sphereVersion", String.valueOf(options.getSphereVersion()));
        optionsMap.put("textVersion", String.valueOf(options.getTextVersion()));
        optionsMap.put("version", String.valueOf(options.getVersion()));
        optionsMap.put("max", String.valueOf(options.getMax()));
        optionsMap.put("min", String.valueOf(options.getMin()));
        optionsMap.put("storageEngine", options.getStorageEngine() == null ? null : options.getStorageEngine().toBsonDocument().toJson());
        optionsMap.put("weights", options.getWeights() == null ? null : options.getWeights().toBsonDocument().toJson());
        optionsMap.put("wildcardProjection", options.getWildcardProjection() == null ? null : options.getWildcardProjection().toBsonDocument().toJson());
        return optionsMap;
    }
}
