package br.dorsavan.dorsavan.utils;

import androidx.activity.result.ActivityResult;

/**
 * Listener para quando houver um resultado (callback) de uma determinada atividade
 */
public interface ActivityResultListener {
    /**
     * Called with the result handed back once the launched activity finishes.
     */
    public void onResult(ActivityResult result);
}
