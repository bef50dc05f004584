/**
 * Single-method contract receiving a member's id, nome, email and cargo.
 */
public interface MembroAdicionavel {
    void adicionarMembro(int id, String nome, String email, String cargo);
}
