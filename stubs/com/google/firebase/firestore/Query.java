// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here).
// Written from the app's callers: whereEqualTo, orderBy (with or without a Direction) and get().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The documents directly inside one collection, filtered and ordered. Each method returns a new
 * Query. Without orderBy the documents come in id order; orderBy leaves out documents that lack
 * the field, as Firestore does, and breaks ties by id.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    /** The collection's path, such as "users" or "users/{uid}/likes". */
    final String path;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filterFields.addAll(filterFields);
        query.filterValues.addAll(filterValues);
        query.orderFields.addAll(orderFields);
        query.orderDirections.addAll(orderDirections);
        return query;
    }

    /** Keeps documents whose stored value equals value, compared as the store holds it. */
    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filterFields.add(field);
        query.filterValues.add(FirebaseFirestore.normalize(value));
        return query;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        return query;
    }

    /** Runs the query now; the task is already complete and its listeners run on the main thread. */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot document : firestore.documentsIn(path)) {
            if (matches(document)) {
                result.add(document);
            }
        }
        if (!orderFields.isEmpty()) {
            Collections.sort(result, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    for (int i = 0; i < orderFields.size(); i++) {
                        int order = compareValues(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
                        if (order != 0) {
                            return orderDirections.get(i) == Direction.DESCENDING ? -order : order;
                        }
                    }
                    int order = a.getId().compareTo(b.getId());
                    return orderDirections.get(orderDirections.size() - 1) == Direction.DESCENDING
                            ? -order : order;
                }
            });
        }
        return Tasks.forResult(new QuerySnapshot(result));
    }

    private boolean matches(QueryDocumentSnapshot document) {
        for (int i = 0; i < filterFields.size(); i++) {
            if (!document.contains(filterFields.get(i))
                    || !valuesEqual(document.get(filterFields.get(i)), filterValues.get(i))) {
                return false;
            }
        }
        for (String field : orderFields) {
            if (!document.contains(field)) {
                return false;
            }
        }
        return true;
    }

    /** Numbers are equal by value, whether stored as Long or Double. */
    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && !(a instanceof Long && b instanceof Long)) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Firestore's order across types: null, booleans, numbers, timestamps, strings, then the rest
     * (which this stand-in leaves unordered among themselves).
     */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Timestamp) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
