/** Busca do integrante de um coletivo (NovoColetivo, VisualizarColetivo): a mesma busca de ContratoBuscaTitular. */
public class ColetivoBuscaTitular extends ContratoBuscaTitular {

    public ColetivoBuscaTitular(MembroAdicionavel dono) {
        // adicionarMembro(id, código, nome, tipo): a ordem que NovoColetivo e VisualizarColetivo leem
        super("Buscar Integrante", linha -> dono.adicionarMembro((int) linha[0], (String) linha[1], (String) linha[2], (String) linha[3]));
    }
}
