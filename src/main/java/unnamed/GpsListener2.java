package unnamed;

public interface GpsListener2 {

    public abstract void onSentence(int sentenceType, ServiceException se);

}
