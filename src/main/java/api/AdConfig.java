package api;

/**
 * Listener handed to BioPlayerDialog with the banner; callers pass an empty implementation and
 * the dialog only keeps it.
 */
public interface AdConfig {
}
