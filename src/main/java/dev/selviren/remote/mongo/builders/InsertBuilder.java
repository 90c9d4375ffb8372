/*
 * Collects documents for one insert and sends them, with the collection and an option string map,
 * through the application's insert call. Documents are turned into JSON when added, in call order,
 * so a Document changed after being added is inserted as it was. Comment, validation bypass and
 * ordering are kept on an InsertManyOptions and read back during serialization.
 */
package dev.selviren.remote.mongo.builders;

import com.mongodb.client.model.InsertManyOptions;

import dev.selviren.remote.mongo.InsertResponse;
import dev.selviren.remote.mongo.MongoApplicationSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class InsertBuilder {

    private final MongoApplicationSupport application;
    private final String collection;
    private final List<String> documents;
    private final InsertManyOptions options;

    public InsertBuilder(MongoApplicationSupport application, String collection) {
        this.application = application;
        this.collection = collection;
        this.documents = new ArrayList<>();
        this.options = new InsertManyOptions();
    }

    public InsertBuilder addDocument(Document document) {
        this.documents.add(document.toJson());
        return this;
    }

    /**
     * Each element is serialized in list order, and an empty list adds nothing.
     */
    public InsertBuilder addDocuments(List<Document> documents) {
        for (Document document : documents) {
            this.documents.add(document.toJson());
        }
        return this;
    }

    public InsertBuilder comment(String comment) {
        this.options.comment(comment);
        return this;
    }

    public InsertBuilder bypassDocumentValidation(boolean bypassDocumentValidation) {
        this.options.bypassDocumentValidation(bypassDocumentValidation);
        return this;
    }

    public InsertBuilder isOrdered(boolean isOrdered) {
        this.options.ordered(isOrdered);
        return this;
    }

    public InsertResponse execute() {
        return application.insert(this.documents, collection, serializeOptions());
    }

    /**
     * An unset bypass flag is a null Boolean, so String.valueOf sends the text null; isOrdered
     * always yields true or false.
     */
    private Map<String, String> serializeOptions() {
        final Map<String, String> optionsMap = new HashMap<>();
        optionsMap.put("comment", options.getComment() == null ? null : options.getComment().asString().getValue());
        optionsMap.put("bypassDocumentValidation", String.valueOf(options.getBypassDocumentValidation()));
        optionsMap.put("isOrdered", String.valueOf(options.isOrdered()));
        return optionsMap;
    }

}
