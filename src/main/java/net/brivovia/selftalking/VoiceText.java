/*
 * Hands out queued speech lines one at a time, applying the user's text replacements and stripping
 * symbols. setConf must run before getConfLine, which reads beforeList. count is the index of the
 * next line and advances by one per call until the list is used up, after which null is returned.
 */
package net.brivovia.selftalking;

import java.util.ArrayList;

public class VoiceText {
    int count = 0;
    ArrayList<Tuple> confTuples = new ArrayList<Tuple> (); //再生対象のtuple
    private ArrayList<String> beforeList;
    private ArrayList<String> afterList;

    //再生設定
    public void setConf(ArrayList<Tuple> confTuples, int count, ArrayList<String> beforeList, ArrayList<String> afterList){
        this.confTuples = confTuples;
        this.count = count;

        this.beforeList = beforeList;
        this.afterList = afterList;
    }

    //次の1行を取り出し、置換した内容で返す
    public Tuple getConfLine(){
        if(count >= confTuples.size()){
            return null;
        }
        Tuple tuple = confTuples.get(count);

        //セリフ置換
        String text = String.valueOf(tuple.text);
        // Pairs are applied in list order, beforeList[i] to afterList[i], so afterList needs at
        // least as many entries; with before ["A"] and after ["B"], "AA*" becomes "BB*" here and
        // "BB" after the symbol pass.
        if (beforeList.size() > 0){
            for (int i = 0; i < beforeList.size(); i++){
                text = text.replace(beforeList.get(i), afterList.get(i));
            }
        }

        //記号を除去
        String symbols[] = {"'", "\"", "\\", "*", "\uff0a", "\u03c9"};
        for (int i = 0; i < symbols.length; i++){
            text = text.replace(symbols[i], "");
        }

        // String.valueOf turns a null field into the text "null" rather than leaving it null.
        String speaker = String.valueOf(tuple.speaker);
        String emotion = String.valueOf(tuple.emotion);
        String emotion_level = String.valueOf(tuple.emotion_level);
        String pitch = String.valueOf(tuple.pitch);
        String speed = String.valueOf(tuple.speed);
        count++;
        return new Tuple<>(text,speaker, emotion, emotion_level, pitch, speed);
    }
}
