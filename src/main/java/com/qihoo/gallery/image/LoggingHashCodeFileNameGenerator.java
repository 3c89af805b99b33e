/*
 * Names disk cache files exactly as the hash-code generator does, logging each image URI before
 * delegating.
 */
package com.qihoo.gallery.image;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.qihoo.utils.Logger;

public class LoggingHashCodeFileNameGenerator extends HashCodeFileNameGenerator {
    @Override
    public String generate(String imageUri) {
        Logger.log("ExtendedHashCodeFileNameGenerator", "imageUri:" + imageUri);
        return super.generate(imageUri);
    }
}
