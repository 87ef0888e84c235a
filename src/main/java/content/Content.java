package content;

/**
 * A drawable part of an animation created from a content model.
 */
public interface Content {
}
