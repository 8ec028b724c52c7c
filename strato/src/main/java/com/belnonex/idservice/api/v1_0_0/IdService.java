/*
 * Contract for obtaining long identifiers, singly or in batches.
 */
package com.belnonex.idservice.api.v1_0_0;

public interface IdService {
    long nextval();

    /**
     * Count gives how many values are requested.
     */
    long[] nextvals(int count);
}
