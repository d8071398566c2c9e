package io.mpos.accessories.components.card.parameters;

/**
 * Builds the parameters of a card component request: {@code new CardParameters.Builder().readCard()
 * .showIdleScreen(false).build()}. The reader shows its idle screen afterwards unless told not to.
 */
public final class CardParameters implements ReadCardParameters {

    /**
     * This defaults to true, so the idle screen is shown unless showIdleScreen(false) is called.
     */
    private boolean showIdleScreen = true;

    private CardParameters() {
    }

    @Override
    public boolean isShowIdleScreen() {
        return showIdleScreen;
    }

    public static class Builder {

        public ReadCardBuilder readCard() {
            return new ReadCardBuilder();
        }
    }

    public static class ReadCardBuilder {

        /**
         * Each ReadCardBuilder owns one instance. build returns that same object, so a setter
         * called after build still changes it.
         */
        private final CardParameters parameters = new CardParameters();

        public ReadCardBuilder showIdleScreen(boolean showIdleScreen) {
            parameters.showIdleScreen = showIdleScreen;
            return this;
        }

        public ReadCardParameters build() {
            return parameters;
        }
    }
}
