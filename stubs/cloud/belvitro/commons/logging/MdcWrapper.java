package cloud.belvitro.commons.logging;

import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.MDC;

/**
 * Stand-in for the logging library's MDC wrapper (cloud.belvitro.commons), which no registry
 * serves: runs a supplier with extra MDC entries, then puts back the MDC that was there before.
 */
public final class MdcWrapper {

    private MdcWrapper() {
    }

    public static <T> T wrap(Supplier<T> supplier, Map<String, String> context) {
        final Map<String, String> previous = MDC.getCopyOfContextMap();
        try {
            if (context != null) {
                context.forEach(MDC::put);
            }
            return supplier.get();
        } finally {
            if (previous == null) {
                MDC.clear();
            } else {
                MDC.setContextMap(previous);
            }
        }
    }
}
