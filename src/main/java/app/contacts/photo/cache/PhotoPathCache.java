package app.contacts.photo.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo paths of contacts by number, for numbers whose address-book entry has no photo URI
 * (e.g. pictures fetched for chat users). The call screen falls back to it.
 */
public class PhotoPathCache {
    public static final Map<String, String> photoPaths = Collections.synchronizedMap(new HashMap<String, String>());
}
