// Stand-in for the prompt library, which no registry here serves: only the calls the app makes.
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
