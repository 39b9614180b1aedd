// Stand-in for the platform's property tree builder: walks an entity type's properties (the real platform is not here).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    // Root = the entity; children = header fields and entries (entry nodes hold their fields).
    // A reference's own fields hang under it, one level deep.
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        addProperties(root, type, "", option, true);
        return root;
    }

    private static void addProperties(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option, boolean walkRefs) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            String name = prop.getName();
            if ("id".equals(name) && !(walkRefs ? option.isIncludePKField() : option.isIncludeBDPropPK())) {
                continue;
            }
            if (prop.isEntry()) {
                TreeNode entryNode = new TreeNode(parent.getId(), name, name);
                parent.addChild(entryNode);
                addProperties(entryNode, prop.getEntryType(), option.isIncludeEntryEntityAsKeyPrefix() ? name + "." : "", option, true);
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + name, name);
            parent.addChild(node);
            if (walkRefs && prop.isRef() && option.isIncludeBDRefProp()) {
                addProperties(node, EntityMetadataCache.getDataEntityType(prop.getTypeName()), prefix + name + ".", option, false);
            }
        }
    }
}
