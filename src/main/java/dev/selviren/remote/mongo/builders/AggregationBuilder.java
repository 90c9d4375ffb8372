/*
 * Collects aggregation stages in call order and passes them, with the collection, to the
 * application's aggregate call. Each stage is wrapped under its operator key and turned into JSON
 * when it is added. The list order is the pipeline order, so match(a).group(b) filters before
 * grouping, while the reverse order groups first.
 */
package dev.selviren.remote.mongo.builders;

import dev.selviren.remote.mongo.AggregationResponse;
import dev.selviren.remote.mongo.MongoApplicationSupport;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class AggregationBuilder {

    protected final MongoApplicationSupport application;

    private final String collection;
    /**
     * Stages are held as JSON strings made when each one is added, so later changes to a passed
     * Document do not reach the pipeline.
     */
    private final List<String> pipeline;

    public AggregationBuilder(MongoApplicationSupport application, String collection) {
        this.application = application;
        this.collection = collection;
        this.pipeline = new ArrayList<>();
    }

    public AggregationBuilder lookup(Document lookup) {
        pipeline.add(new Document("$lookup", lookup).toJson());
        return this;
    }

    public AggregationBuilder match(Document filter) {
        pipeline.add(new Document("$match", filter).toJson());
        return this;
    }

    public AggregationBuilder project(Document projection) {
        pipeline.add(new Document("$project", projection).toJson());
        return this;
    }

    public AggregationBuilder group(Document group) {
        pipeline.add(new Document("$group", group).toJson());
        return this;
    }

    public AggregationBuilder sort(Document sort) {
        pipeline.add(new Document("$sort", sort).toJson());
        return this;
    }

    /**
     * The pipeline is not cleared, so calling execute again sends the same stages.
     */
    public AggregationResponse execute() {
        return application.aggregate(pipeline, collection);
    }
}
