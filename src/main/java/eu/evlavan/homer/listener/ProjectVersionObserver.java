/*
 * Single no-argument callback signalling that the project version changed.
 */
package eu.evlavan.homer.listener;

public interface ProjectVersionObserver {
    public void projectVersionChanged();
}
