/*
 * Declares the request API that an orchestrator exposes on top of FactoryInterface. Single
 * requests return one output, a list or a list of lists. The "many" forms take a list of
 * configurations and return a result one level deeper than what each configuration yields. Each
 * typed form has an untyped companion that returns maps, and the deprecated obtain names mirror
 * the request names one-to-one.
 */
package dev.ixbelia.generator;

import java.util.List;
import java.util.Map;

interface OrchestratorInterface extends FactoryInterface {

    <T> T request(String supplier, String item, Class<T> returnType, Object configuration);

    /**
     * Untyped form: the output comes back as a map of property names to values.
     */
    Map<String, Object> request(String supplier, String item, Object configuration);

    List<Map<String, Object>> requestList(String supplier, String item, Object configuration);

    <T> List<T> requestMany(String supplier, String item, Class<T> returnType, List<?> configurations);

    /**
     * Untyped many form: each element of the result is a map.
     */
    List<Map<String, Object>> requestMany(String supplier, String item, List<?> configurations);

    <T> List<T> requestList(String supplier, String item, Class<T> elementType, Object configuration);

    /**
     * Each configuration contributes one list, so the result is a list of lists of maps.
     */
    List<List<Map<String, Object>>> requestManyLists(String supplier, String item, List<?> configurations);

    <T> List<List<T>> requestManyLists(String supplier, String item, Class<T> elementType, List<?> configurations);

    List<List<Map<String, Object>>> requestListOfLists(String supplier, String item, Object configuration);

    <T> List<List<T>> requestListOfLists(
            String supplier,
            String item,
            Class<T> elementType,
            Object configuration
    );

    /**
     * Each deprecated obtain method has the same signature as its request counterpart.
     */
    @Deprecated
    <T> T obtain(String supplier, String item, Class<T> returnType, Object configuration);

    @Deprecated
    Map<String, Object> obtain(String supplier, String item, Object configuration);

    @Deprecated
    List<Map<String, Object>> obtainList(String supplier, String item, Object configuration);

    @Deprecated
    <T> List<T> obtainMany(String supplier, String item, Class<T> returnType, List<?> configurations);

    @Deprecated
    List<Map<String, Object>> obtainMany(String supplier, String item, List<?> configurations);

    @Deprecated
    <T> List<T> obtainList(String supplier, String item, Class<T> elementType, Object configuration);

    @Deprecated
    List<List<Map<String, Object>>> obtainManyLists(String supplier, String item, List<?> configurations);

    @Deprecated
    <T> List<List<T>> obtainManyLists(String supplier, String item, Class<T> elementType, List<?> configurations);

    @Deprecated
    List<List<Map<String, Object>>> obtainListOfLists(String supplier, String item, Object configuration);

    @Deprecated
    <T> List<List<T>> obtainListOfLists(String supplier, String item, Class<T> elementType, Object configuration);
}
