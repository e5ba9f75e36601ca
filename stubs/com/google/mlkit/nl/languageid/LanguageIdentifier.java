// Stand-in for ML Kit's language identifier: the served n-gram detector (com.optimaize.languagedetector)
// names the language as an ISO 639-1 code, or "und" when it is not sure.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;

public class LanguageIdentifier {

    private static LanguageDetector detector;

    /**
     * This returns a task that is already complete, worked out on the calling thread, whereas ML
     * Kit runs identification in the background and completes its task later.
     */
    public Task<String> identifyLanguage(String text) {
        try {
            Optional<LdLocale> locale = detector().detect(CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
            return Tasks.forResult(locale.isPresent() ? locale.get().getLanguage() : "und");
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
        }
        return detector;
    }
}
