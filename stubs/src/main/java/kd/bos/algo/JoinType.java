// Stand-in for the platform's join kinds (the real platform is not here).
package kd.bos.algo;

public enum JoinType {
    LEFT
}
