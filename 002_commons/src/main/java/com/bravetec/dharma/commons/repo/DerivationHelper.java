/*
 * Builds and compares derivation trails: strings of entries of the form |id#major.minor, oldest
 * first, recording each id and version an object passed through. The public static methods parse a
 * trail into a DerivationTrail, which tracks the last entry's id and version, and then either
 * append an entry or test ancestry. A trail with no such entry is treated as a bare id at version
 * 1.0.
 */
package com.bravetec.dharma.commons.repo;

import org.apache.commons.lang.StringUtils;

public class DerivationHelper {
    public static final String DELIMITER = "|";
    
    public static final String NUMBER_DELIM = "#";
    
    public static final int MAX_REVISIONS = 256;
    
    /**
     * Example: appending (B, 1, 0) to |A#1.2 gives |A#1.2|B#1.0, while appending (A, 1, 3) instead
     * replaces the last version and gives |A#1.3.
     */
    public static final String appendDerivation(String old, String uuid, int major, int minor) {
        DerivationTrail derivation = new DerivationTrail(old);
        derivation.append(uuid, major, minor);
        return derivation.getString();
    }
    
    public static final boolean isDerivedFrom(String derivationTrail1, String derivationTrail2) {
        DerivationTrail derivation = new DerivationTrail(derivationTrail1);
        return derivation.isDerivedFrom(derivationTrail2);
    }
    
    /**
     * For example, id X with version 3.1 gives |X#3.1.
     */
    public static final String makeDerivation(String uuid, int major, int minor) {
        return DELIMITER + uuid + NUMBER_DELIM + Integer.toString(major) + "."
            + Integer.toString(minor);
    }
    
    private DerivationHelper() {
    }
    
    private static class DerivationTrail {
        
        private StringBuilder rawDerivation;
        
        private String latestRepoId;
        
        private int latestMajor;
        
        private int latestMinor;
        
        /**
         * Checks whether the given trail is an ancestor. An empty one always matches, and so does
         * a literal substring; otherwise its last entry is compared with this trail's last entry,
         * then with that of each shorter prefix.
         */
        public boolean isDerivedFrom(String derivation) {
            
            if (StringUtils.isEmpty(derivation)) {
                return true;
            }
            
            if (rawDerivation.toString().contains(derivation)) {
                return true;
            }
            
            String masterStr = rawDerivation.toString();
            DerivationTrail myDerivation = this;
            DerivationTrail another = new DerivationTrail(derivation);
            boolean result = false;
            while (result == false) {
                // Same id and a version at or below ours means ours descends from it. Example:
                // this |A#1.2|B#1.0 against |A#1.1 fails on B, then the prefix |A#1.2 matches
                // because 1.1 <= 1.2.
                if (another.latestRepoId.equals(myDerivation.latestRepoId)
                    && (another.latestMajor < myDerivation.latestMajor
                        || (another.latestMajor == myDerivation.latestMajor
                            && another.latestMinor <= myDerivation.latestMinor))) {
                    result = true;
                } else {
                    int pos = masterStr.lastIndexOf(DELIMITER);
                    // Stops once no earlier entry is left to strip, after the first entry has been
                    // compared.
                    if (pos <= 0) {
                        break;
                    } else {
                        masterStr = masterStr.substring(0, pos);
                        myDerivation = new DerivationTrail(masterStr);
                    }
                }
            }
            
            return result;
        }
        
        public void append(String uuid, int major, int minor) {
            
            latestMajor = major;
            latestMinor = minor;
            
            // Same id as the last entry: the version is overwritten rather than a new entry added,
            // so |A#1.0 with (A, 1, 1) becomes |A#1.1.
            if (latestRepoId.equals(uuid)) {
                
                // only keep the last major.minor version
                int index = rawDerivation.lastIndexOf(NUMBER_DELIM);
                if (index > 0) {
                    rawDerivation.delete(index + 1, rawDerivation.length());
                } else {
                    // No '#' past the start, as when the trail is a bare id: it is rebuilt as a
                    // single entry, so A with (A, 2, 0) becomes |A#2.0.
                    rawDerivation.setLength(0);
                    rawDerivation.append(DELIMITER + uuid + NUMBER_DELIM);
                }
                
                rawDerivation.append(Integer.toString(major) + "." + Integer.toString(minor));
                
            } else {
                
                // no more than 256 revisions
                int lengthSoFar = StringUtils.countMatches(rawDerivation.toString(), DELIMITER);
                // Once more than 256 delimiters are present, the loop removes the 128 oldest
                // entries, each time deleting everything before the second delimiter.
                if (lengthSoFar > MAX_REVISIONS) {
                    for (int i = 0; i < MAX_REVISIONS / 2; i++) {
                        int pos = rawDerivation.indexOf(DELIMITER, 1);
                        if (pos > 0) {
                            rawDerivation.delete(0, pos);
                        }
                    }
                }
                
                rawDerivation.append(DerivationHelper.makeDerivation(uuid, major, minor));
            }
        }
        
        public String getString() {
            return rawDerivation.toString();
        }
        
        public DerivationTrail(String derivationTrail) {
            derivationTrail = derivationTrail == null ? "" : derivationTrail;
            rawDerivation = new StringBuilder(derivationTrail);
            
            // Parses only the last entry: for |A#1.0|B#2.3, begin is 6 and end is 8, giving id B,
            // major 2 and minor 3; a version without a dot has minor 0.
            int begin = derivationTrail.lastIndexOf(DELIMITER);
            int end = derivationTrail.lastIndexOf(NUMBER_DELIM);
            if (begin >= 0 && end > 0 && end > begin) {
                String[] parts = derivationTrail.substring(begin + 1).split(NUMBER_DELIM);
                latestRepoId = parts[0];
                String[] numbers = parts[1].split("\\.");
                latestMajor = Integer.parseInt(numbers[0]);
                latestMinor = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 0;
            } else {
                // this is the original repo
                latestRepoId = derivationTrail;
                latestMajor = 1;
                latestMinor = 0;
            }
        }
    }
}
