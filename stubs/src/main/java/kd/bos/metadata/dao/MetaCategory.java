// Stand-in for the platform's metadata categories (the real platform is not here).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
