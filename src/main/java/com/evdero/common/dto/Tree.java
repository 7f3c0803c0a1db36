/*
 * Defines tree nodes keyed by ID with a NAME label, a parent id, a child list and a position
 * index.
 */
package com.evdero.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Jackson ignores these properties, leaving children visible in JSON.
 */
@JsonIgnoreProperties({"id", "parentId", "parentTree", "nodeIndex", "name"})
public interface Tree<ID, NAME> {
    ID getId();

    void setId(ID id);

    NAME getName();

    void setName(NAME name);

    ID getParentId();

    void setParentId(ID parentId);

    <T extends Tree<ID, NAME>> List<T> getChildren();

    Integer getNodeIndex();

    void setNodeIndex(Integer index);

    // These defaults mean an implementation without parent links returns null, and setting a
    // parent does nothing.
    default Tree<ID, NAME> getParentTree() {
        return null;
    }

    default void setParentTree(Tree<ID, NAME> parent) {}
}
