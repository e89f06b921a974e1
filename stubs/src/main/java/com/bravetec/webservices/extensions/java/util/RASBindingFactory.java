// Stand-in for the action server's extension API: how the host fills an input (prompt the user or a fixed value).
package com.bravetec.webservices.extensions.java.util;

public class RASBindingFactory {

    /** One input binding: a prompt text or a static value, whether required, whether masked. */
    public static final class Binding {
        public final boolean prompt;
        public final String text;
        public final boolean required;
        public final boolean masked;

        Binding(boolean prompt, String text, boolean required, boolean masked) {
            this.prompt = prompt;
            this.text = text;
            this.required = required;
            this.masked = masked;
        }

        @Override
        public String toString() {
            return (prompt ? "prompt" : "static") + "[" + text + (required ? ", required" : "")
                    + (masked ? ", masked" : "") + "]";
        }
    }

    public static Binding createPromptBinding(String prompt, boolean required) {
        return new Binding(true, prompt, required, false);
    }

    public static Binding createPromptBinding(String prompt, boolean required, boolean masked) {
        return new Binding(true, prompt, required, masked);
    }

    public static Binding createStaticBinding(String value, boolean required) {
        return new Binding(false, value, required, false);
    }
}
